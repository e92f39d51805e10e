/*
 * Shows one defect ticket, loaded from the server by ticket id, and adapts the screen to the
 * viewer's role and the ticket status (N, IP, PS or TC). onCreate reads the stored user type and
 * defect admin role into isStaffOrOwner, canManageTicket and sessionRole, which bindViews, the
 * joint inspection panel and the settings dialog all consult later. FetchDetailsTask fills
 * ticketDetail off the main thread and then fills the views. UpdateStatusTask marks repairs
 * completed and broadcasts a reload, which the receiver registered in onCreate turns back into a
 * fetch. Every follow-up screen replaces this fragment in frame_container and is pushed on the
 * back stack.
 */
package app.visitor;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.inspection.model.DefectFilters;
import app.inspection.model.DefectReport;
import app.inspection.model.InspectionRecord;
import app.inspection.model.InspectionTicket;
import app.inspection.model.ScheduleEntry;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the role flags and the last fetched ticket in fields, because the background tasks, the
 * click handlers and the view-building methods all read the same state.
 */
public class DefectReportDetailsFragment extends Fragment {
    private static final String TAG = "DRDetailsFragment";

    /**
     * Reads the stored login values (token, user type and ids) once in onCreate.
     */
    private SessionManager preferenceHelper;
    /**
     * Supplies the defect admin role, which is read only for staff and owners.
     */
    private AccountSettingManager sessionManager;

    /**
     * Request and response state written by whichever task's doInBackground runs on a worker
     * thread, then read back in onPostExecute on the main thread; both tasks overwrite these same
     * fields.
     */
    private MultipartParams requestParams = new MultipartParams();
    private HashMap<String, Object> responseData;
    /**
     * Parsed from the response's success entry; onPostExecute renders or broadcasts only when it
     * is true.
     */
    private Boolean requestSuccess;
    /**
     * Error text from the last detail fetch response.
     */
    private String errorMessage;

    /**
     * Value of fragment_from from the arguments; the back button compares it to choose between the
     * activity's own back handling and popping the back stack.
     */
    private String fragmentFrom;
    /**
     * Ticket id from the arguments, sent as iTicketId in both requests and passed on to every
     * follow-up screen.
     */
    private String ticketId;
    private String token = "";
    private String userType = "";
    /**
     * True only for the STAFF or OWNER user types, compared case-insensitively; RESIDENT,
     * RESIDENTOWNER and any other or empty type leave it false.
     */
    private boolean isStaffOrOwner = false;

    /**
     * Stays true for residents, because only the staff branch of onCreate changes it, so role
     * checks that matter pair it with isStaffOrOwner.
     */
    private boolean canManageTicket = true ;        //   whether the staff member may manage the ticket
    /**
     * Holds CRM, DMT or CONTRACTOR as stored, or an empty string for residents and for staff with
     * any other role, so every contractor check below is false in both empty cases.
     */
    private String sessionRole = "" ;               //   defect admin role of the staff member

    private View toolbarLayout;
    private ImageButton toolbarBackButton, toolbarIconButton;
    private ImageView navigateNextIcon;
    private TextView toolbarTitle;
    private TextView statusText, ticketIdText, dateTimeText, lotNoText, unitNoText, reportedByText, relationshipText, daysTakenText, dueDateText;
    private TextView jointDateTime1Title, jointDateTime2Title;
    private TextView jointDateTime1Text, jointDateTime2Text, jointRemarkText, jointStatusText, defectItemsText;
    private LinearLayout jointInspectionLayout, jointDateTime1Layout, jointDateTime2Layout, jointRemarkLayout, jointUpdatedByLayout, jointStatusLayout;
    private LinearLayout noScheduleLayout, jointInspectionContentLayout, defectItemsLayout;
    private LinearLayout lotNoLayout, unitNoLayout, daysTakenLayout, dueDateLayout;
    private LinearLayout inquiryProgressLayout, adminRemarkLayout, contentLayout;
    private Button scheduleButton, confirmScheduleButton, rescheduleButton;
    /**
     * Holds the most recently built dialog; the settings dialog and the success dialog each assign
     * it, and their button listeners dismiss whatever it holds at click time.
     */
    private AlertDialog dialog;
    /**
     * Created and registered in onCreate and unregistered in onDestroy, so the two calls must stay
     * paired.
     */
    private BroadcastReceiver receiver;

    /**
     * Server action names sent as sAction by the detail task and the status-update task.
     */
    private String detailAction                 = "getDefectReportDetail";
    private String statusUpdateAction           = "updtDefectTicketStatus";
    /**
     * Parsed ticket from the last successful fetch; it stays null until one arrives and is
     * replaced on each reload.
     */
    private InspectionTicket ticketDetail ;

    /**
     * Reads the stored login values and role before any view exists, because bindViews and the
     * first fetch both depend on the flags set here, then registers the reload receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //  preference
        preferenceHelper    = new SessionManager(getActivity().getApplicationContext());
        // load() runs before getValues(), which hands back the stored values as a string map keyed
        // by names such as token and usertype.
        preferenceHelper.load();
        HashMap<String, String> pref =  preferenceHelper.getValues();
        token               = pref.get("token") ;
        userType            = pref.get("usertype") ;
        String userId       = pref.get("userid") ;
        String username     = pref.get("username") ;
        String condoId      = pref.get("condoid")  ;
        String companyId    = pref.get("companyid") ;

        Log.d(TAG, "usertype: " + userType );

        //  session manager
        sessionManager  = new AccountSettingManager(getActivity().getApplicationContext());

        //  check params
        if( !TextUtils.isEmpty( userType ) ){
            // Example: usertype "staff" matches STAFF case-insensitively and sets the flag true;
            // "resident" sets it false; an empty value skips both branches and keeps the default
            // false.
            if( userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
                isStaffOrOwner = false ;
            } else if( userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
                isStaffOrOwner = true ;
            }
        }
        // Arguments may be absent; then fragmentFrom and ticketId stay null.
        Bundle bundle = getArguments();

        if(bundle != null){
            fragmentFrom = bundle.getString("fragment_from");
            ticketId = bundle.getString("ticket_id");
            Log.d(TAG, "bundle: " + bundle );
        }

        //  get staff role
        if(isStaffOrOwner){
            // The role lookup runs only for staff and owners, so residents keep an empty
            // sessionRole and canManageTicket true.
            sessionRole = sessionManager.getDefectAdminRole() ;
            // Example: role "dmt" keeps sessionRole as "dmt" and allows management; any other
            // role, such as "VIEWER", is cleared to an empty string and management is denied.
            if( sessionRole.equalsIgnoreCase("CRM")
                    || sessionRole.equalsIgnoreCase("DMT")
                    || sessionRole.equalsIgnoreCase("CONTRACTOR") ) {
                canManageTicket = true ;
            } else {
                sessionRole = "" ;
                canManageTicket = false ;
            }
        }
        //  reload the details when requested by broadcast
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Another screen or UpdateStatusTask can send the details action to refresh this
                // ticket; show_progress defaults to false when the extra is missing, so such
                // reloads are silent unless asked otherwise. Other actions that the registered
                // filter lets through are only logged.
                Log.d(TAG,"received: " + intent.getAction());

                if (intent.getAction().equals("com.epicamera.vms.i_neighbour.defect_report.get_defect_details")) {
                    boolean showProgress = intent.getBooleanExtra("show_progress", false);
                    fetchDefectDetails(showProgress);
                }
            }
        };
        // Registered on the activity with the filter built by DefectFilters; the isAdded checks in
        // the tasks guard the view updates when a reload finishes after the fragment has left its
        // activity.
        getActivity().registerReceiver(receiver, DefectFilters.createDefectFilter());
    }

    /**
     * Order matters: views are bound before listeners are attached to them, and the fetch starts
     * last because its onPostExecute writes into those views. Each time the view is recreated,
     * such as on returning from the back stack, the details are fetched again with a progress
     * dialog.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_defect_report_details, container, false);

        bindViews(rootView);
        setClickListeners();
        fetchDefectDetails(true);

        return rootView;
    }

    /**
     * Looks up every view this fragment writes to later and applies the role-based visibility that
     * does not depend on the ticket, so it relies on isStaffOrOwner and sessionRole having been
     * set in onCreate.
     */
    private void bindViews(View rootView){
        toolbarLayout       = rootView.findViewById(R.id.layout_toolbar);
        // Toolbar children are searched inside the included toolbar layout rather than across the
        // whole root.
        toolbarBackButton   = toolbarLayout.findViewById(R.id.toolbar_back_btn);
        toolbarIconButton   = toolbarLayout.findViewById(R.id.toolbar_icon);
        navigateNextIcon    = rootView.findViewById(R.id.img_navigate_next) ;
        toolbarTitle        = toolbarLayout.findViewById(R.id.toolbar_title);
        statusText          = rootView.findViewById(R.id.tv_status);
        ticketIdText        = rootView.findViewById(R.id.tv_ticket_id);
        dateTimeText        = rootView.findViewById(R.id.tv_date_time);
        lotNoText           = rootView.findViewById(R.id.tv_lot_no);
        unitNoText          = rootView.findViewById(R.id.tv_unit_no);
        reportedByText      = rootView.findViewById(R.id.tv_reported_by);
        relationshipText    = rootView.findViewById(R.id.tv_relationship);
        daysTakenText       = rootView.findViewById(R.id.tv_days_taken);
        dueDateText         = rootView.findViewById(R.id.tv_due_date);
        defectItemsText     = rootView.findViewById(R.id.tv_defect_items);

        jointDateTime1Title = rootView.findViewById(R.id.tv_join_inspection_date_time_1_title);
        jointDateTime2Title = rootView.findViewById(R.id.tv_join_inspection_date_time_2_title);

        jointDateTime1Text  = rootView.findViewById(R.id.tv_joint_inspection_date_time_1);
        jointDateTime2Text  = rootView.findViewById(R.id.tv_joint_inspection_date_time_2);
        jointRemarkText     = rootView.findViewById(R.id.tv_joint_inspection_remark);
        TextView jointUpdatedByText = rootView.findViewById(R.id.tv_joint_inspection_updated_by);
        jointStatusText     = rootView.findViewById(R.id.tv_joint_inspection_status);

        LinearLayout jointMainLayout    =   rootView.findViewById(R.id.ll_root);
        jointInspectionLayout           =   rootView.findViewById(R.id.ll_joint_inspection);
        jointInspectionContentLayout    =   rootView.findViewById(R.id.ll_joint_inspection_content);
        noScheduleLayout                =   rootView.findViewById(R.id.ll_no_schedule_joint_inspection);
        jointDateTime1Layout            =   rootView.findViewById(R.id.ll_joint_inspection_date_time_1);
        jointDateTime2Layout            =   rootView.findViewById(R.id.ll_joint_inspection_date_time_2);
        jointRemarkLayout               =   rootView.findViewById(R.id.ll_joint_inspection_remark);
        jointUpdatedByLayout            =   rootView.findViewById(R.id.ll_joint_inspection_updated_by);
        jointStatusLayout               =   rootView.findViewById(R.id.ll_joint_inspection_status);
        defectItemsLayout               =   rootView.findViewById(R.id.ll_defect_items);
        adminRemarkLayout               =   rootView.findViewById(R.id.ll_admin_remark);
        inquiryProgressLayout           =   rootView.findViewById(R.id.ll_inquiry_progress_update);

        LinearLayout ticketIdLayout     =   rootView.findViewById(R.id.ll_ticket_id);
        LinearLayout dateTimeLayout     =   rootView.findViewById(R.id.ll_date_time);
        lotNoLayout                     =   rootView.findViewById(R.id.ll_lot_no);
        unitNoLayout                    =   rootView.findViewById(R.id.ll_unit_no);
        LinearLayout reportedByLayout   =   rootView.findViewById(R.id.ll_reported_by);
        LinearLayout relationshipLayout =   rootView.findViewById(R.id.ll_relationship);
        daysTakenLayout                 =   rootView.findViewById(R.id.ll_days_taken);
        dueDateLayout                   =   rootView.findViewById(R.id.ll_due_date);
        contentLayout                   =   rootView.findViewById(R.id.ll_content);

        scheduleButton          = rootView.findViewById(R.id.btn_schedule);
        confirmScheduleButton   = rootView.findViewById(R.id.btn_confirm_schedule);
        rescheduleButton        = rootView.findViewById(R.id.btn_reschedule);

        // The toolbar icon opens the settings dialog; FetchDetailsTask decides later, by status,
        // whether it is visible.
        toolbarIconButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icn_setting_grey));

        // Residents get no admin remark row and a plus image on the next icon; staff and owners
        // get an arrow, and contractors also lose the admin remark and inquiry progress rows.
        if(!isStaffOrOwner){
            adminRemarkLayout.setVisibility(View.GONE);                //   staff only
            navigateNextIcon.setImageResource(R.drawable.icn_plus_black);
        } else {
            navigateNextIcon.setImageResource(R.drawable.icn_arrow_right);
            if( sessionRole.equalsIgnoreCase("CONTRACTOR") ) {
                adminRemarkLayout.setVisibility(View.GONE);
                inquiryProgressLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Attaches the handlers for the toolbar, the three scheduling buttons and the tappable rows.
     * The navigation handlers share one pattern: build arguments with ticket_id and fragment_from
     * set to DRDetailsFragment, remove this fragment, put the target in frame_container and add
     * the transaction to the back stack under TAG, so back returns to this screen.
     */
    private void setClickListeners(){
        toolbarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When opened from the notification dialog activity, back is handed to the
                // activity; otherwise the last back stack entry is popped.
                if(fragmentFrom.equals("NotificationDialogActivity")){
                    getActivity().onBackPressed();
                }else{
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        toolbarIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingsDialog() ;
            }
        });

        // Same target screen as the reschedule button; only schedule_type differs, SCHEDULE here.
        scheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment newFragment                = new DRJointInspectionScheduleFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("schedule_type", "SCHEDULE");
                bundle.putString("fragment_from", "DRDetailsFragment");
                bundle.putString("ticket_id", ticketId);

                newFragment.setArguments(bundle);

                FragmentTransaction ft = fragmentManager.beginTransaction();

                ft.remove(DefectReportDetailsFragment.this);
                ft.replace(R.id.frame_container, newFragment);
                ft.addToBackStack(TAG);
                ft.commit();
            }
        });

        confirmScheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the schedules through ticketDetail, its joint inspection and its
                // inspection record; a null anywhere in that chain is caught and treated as no
                // schedules.
                ArrayList<ScheduleEntry> scheduleList = new ArrayList<>();

                try{
                    scheduleList = ticketDetail.getJointInspection().getInspection().getSchedules();
                } catch (NullPointerException e){
                    e.printStackTrace() ;
                    scheduleList = null ;
                }

                // Navigates only when at least one schedule exists, otherwise the tap does
                // nothing. The inspection id, its remark and the whole schedule list go along in
                // the arguments.
                if (scheduleList != null && scheduleList.size() > 0) {
                    Fragment newFragment                = new JointInspectionTimeFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    Bundle bundle = new Bundle();
                    bundle.putString("fragment_from", "DRDetailsFragment");
                    bundle.putString("ticket_id", ticketId);
                    bundle.putString("inspection_id", ticketDetail.getJointInspection().getInspection().getInspectionId() );
                    bundle.putString("remark", ticketDetail.getJointInspection().getInspection().getRemark());
                    bundle.putSerializable("schedule_list", scheduleList);

                    newFragment.setArguments(bundle);

                    FragmentTransaction ft = fragmentManager.beginTransaction();

                    ft.remove(DefectReportDetailsFragment.this);
                    ft.replace(R.id.frame_container, newFragment);
                    ft.addToBackStack(TAG);
                    ft.commit();
                }
            }
        });

        // Opens the scheduling screen in RESCHEDULE mode; showJointInspection makes this button
        // visible only for an accepted inspection and a viewer with canManageTicket.
        rescheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment newFragment                = new DRJointInspectionScheduleFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("schedule_type", "RESCHEDULE");
                bundle.putString("fragment_from", "DRDetailsFragment");
                bundle.putString("ticket_id", ticketId);

                newFragment.setArguments(bundle);

                FragmentTransaction ft = fragmentManager.beginTransaction();

                ft.remove(DefectReportDetailsFragment.this);
                ft.replace(R.id.frame_container, newFragment);
                ft.addToBackStack(TAG);
                ft.commit();
            }
        });

        // Passes the ticket number, status and full case list from the last fetch along with the
        // ticket id.
        defectItemsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment newFragment                = new DefectReportItemListingFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("fragment_from", "DRDetailsFragment");
                bundle.putString("ticket_id", ticketId);
                bundle.putString("ticket_no", ticketDetail.getTicketNo() );
                bundle.putString("status", ticketDetail.getStatus());
                bundle.putSerializable("defect_item_list", ticketDetail.getCases());

                newFragment.setArguments(bundle);

                FragmentTransaction ft = fragmentManager.beginTransaction();

                ft.remove(DefectReportDetailsFragment.this);
                ft.replace(R.id.frame_container, newFragment);
                ft.addToBackStack(TAG);
                ft.commit();
            }
        });

        // Opens the admin remark screen; bindViews hides this row for residents and contractors.
        adminRemarkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment newFragment                = new AdminRemarkFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("fragment_from", "DRDetailsFragment");
                bundle.putString("ticket_id", ticketId);

                newFragment.setArguments(bundle);

                FragmentTransaction ft = fragmentManager.beginTransaction();

                ft.remove(DefectReportDetailsFragment.this);
                ft.replace(R.id.frame_container, newFragment);
                ft.addToBackStack(TAG);
                ft.commit();
            }
        });

        // Opens the inquiry screen; bindViews hides this row for contractors.
        inquiryProgressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment newFragment                = new DefectInquiryFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("fragment_from", "DRDetailsFragment");
                bundle.putString("ticket_id", ticketId);

                newFragment.setArguments(bundle);

                FragmentTransaction ft = fragmentManager.beginTransaction();

                ft.remove(DefectReportDetailsFragment.this);
                ft.replace(R.id.frame_container, newFragment);
                ft.addToBackStack(TAG);
                ft.commit();
            }
        });
    }

    /**
     * Starts FetchDetailsTask only when a network is available and the server passes the
     * reachability check; in either failure case any open progress dialog is hidden and a message
     * dialog names which check failed. showProgress is forwarded so broadcast reloads can refresh
     * without a spinner.
     */
    private void fetchDefectDetails(boolean showProgress){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isServerReachable()) {
                new FetchDetailsTask(detailAction, token, ticketId, showProgress).execute();
                // Cleared right after the task starts, the same way sendRepairCompleted does it.
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.hideProgressDialog();
                String str;
                str = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), str, false);
            }
        } else {
            CommonUtilities.hideProgressDialog();
            String str;
            str = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), str, false);
        }
    }

    /**
     * Decides whether and how the joint inspection panel appears, from the ticket status, whether
     * joint inspection is required, the viewer's role and the inspection data. N, IP and any
     * unknown status hide it, and contractors never see it. Example: a PS ticket that requires
     * inspection but has no inspection record shows staff the panel with the no-schedule
     * placeholder, while a resident viewing the same ticket gets no panel.
     */
    private void updateJointInspectionView(){
        //  status: N / IP / PS / TC
        switch (ticketDetail.getStatus()) {
            case "N":
                jointInspectionLayout.setVisibility(View.GONE);
                break;
            case "IP":
                jointInspectionLayout.setVisibility(View.GONE);
                break;
            case "PS":
                //  joint inspection required and role is not contractor
                if(ticketDetail.isRequireJointInspection() && !sessionRole.equalsIgnoreCase("CONTRACTOR")) {
                    // In PS, staff and owners always see the panel once these conditions hold,
                    // falling back to the no-schedule placeholder; residents see it only when a
                    // schedule list exists.
                    if (isStaffOrOwner) {
                        // Each way of having nothing to show (no joint inspection, an enabled one
                        // without a record, a record without a schedule list, or a disabled one)
                        // leads to the same placeholder.
                        if(ticketDetail.getJointInspection() == null){
                            noScheduleLayout.setVisibility(View.VISIBLE);
                            jointInspectionContentLayout.setVisibility(View.GONE);
                        } else if(ticketDetail.getJointInspection().isEnabled()) {
                            InspectionRecord inspection = ticketDetail.getJointInspection().getInspection();

                            if (inspection == null){
                                noScheduleLayout.setVisibility(View.VISIBLE);
                                jointInspectionContentLayout.setVisibility(View.GONE);
                            } else if (inspection.getSchedules() == null) {
                                noScheduleLayout.setVisibility(View.VISIBLE);
                                jointInspectionContentLayout.setVisibility(View.GONE);
                            } else {
                                showJointInspection(inspection);
                            }

                        } else {
                            noScheduleLayout.setVisibility(View.VISIBLE);
                            jointInspectionContentLayout.setVisibility(View.GONE);
                        }
                        // The schedule button follows canManageTicket alone, whether or not a
                        // schedule is already shown.
                        if(canManageTicket){
                            scheduleButton.setVisibility(View.VISIBLE);
                        } else {
                            scheduleButton.setVisibility(View.GONE);
                        }
                        jointInspectionLayout.setVisibility(View.VISIBLE);
                    }
                    else {
                        // Residents get no placeholder: any missing piece hides the whole panel.
                        if(ticketDetail.getJointInspection() == null){
                            jointInspectionLayout.setVisibility(View.GONE);
                        } else if(ticketDetail.getJointInspection().isEnabled()) {
                            InspectionRecord inspection = ticketDetail.getJointInspection().getInspection();

                            if (inspection == null) {
                                jointInspectionLayout.setVisibility(View.GONE);
                            } else if (inspection.getSchedules() == null) {
                                jointInspectionLayout.setVisibility(View.GONE);
                            } else {
                                showJointInspection(inspection);
                                jointInspectionLayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            jointInspectionLayout.setVisibility(View.GONE);
                        }
                    }
                } else {
                    jointInspectionLayout.setVisibility(View.GONE);
                }
                break;
            case "TC":
                //  joint inspection required and role is not contractor
                if(ticketDetail.isRequireJointInspection() && !sessionRole.equalsIgnoreCase("CONTRACTOR")){
                    //  only shown when a signature exists
                    if(ticketDetail.getSignature().isEmpty()) {
                        jointInspectionLayout.setVisibility(View.GONE);
                    } else {
                        // Past the signature check, the closed view also needs a joint inspection
                        // that is enabled, has a record and has an active schedule; any gap hides
                        // the panel, otherwise a read-only summary is shown.
                        if( ticketDetail.getJointInspection() == null ) {
                            jointInspectionLayout.setVisibility(View.GONE);
                        } else {
                            //  IF JOINT INSPECTION ENABLED
                            if(ticketDetail.getJointInspection().isEnabled()) {
                                InspectionRecord inspection = ticketDetail.getJointInspection().getInspection();

                                if(inspection == null){
                                    jointInspectionLayout.setVisibility(View.GONE);
                                } else {
                                    //  IF ACTIVE SCHEDULE NOT EXISTED
                                    if(inspection.getActiveSchedule() == null){
                                        jointInspectionLayout.setVisibility(View.GONE);
                                    } else {
                                        // Slot one is relabelled as date and time for the active
                                        // schedule; a date that is empty or the literal text
                                        // "null" shows a dash and leaves the slot's visibility as
                                        // it was.
                                        try {
                                            String day1 = inspection.getActiveSchedule().getDate();
                                            if(!TextUtils.isEmpty(day1) && !day1.equalsIgnoreCase("null")){
                                                jointDateTime1Title.setText(getResources().getString(R.string.txt_date_and_time));
                                                jointDateTime1Text.setText(day1);
                                                jointDateTime1Layout.setVisibility(View.VISIBLE);
                                            } else {
                                                jointDateTime1Text.setText("-");
                                            }
                                        } catch (NullPointerException e){
                                            e.printStackTrace();
                                            jointDateTime1Text.setText("-");
                                        }

                                        // Slot two is reused for the inspection's name, relabelled
                                        // as updated by.
                                        String scheduler = inspection.getName();
                                        if(!TextUtils.isEmpty(scheduler) && !scheduler.equalsIgnoreCase("null")){
                                            jointDateTime2Title.setText(getResources().getString(R.string.txt_updated_by));
                                            jointDateTime2Text.setText(scheduler);
                                            jointDateTime2Layout.setVisibility(View.VISIBLE);
                                        } else {
                                            jointDateTime2Text.setText("-");
                                        }

                                        String remark = inspection.getRemark();
                                        if (!TextUtils.isEmpty(remark) && !remark.equalsIgnoreCase("null")) {
                                            jointRemarkText.setText(remark);
                                            jointRemarkLayout.setVisibility(View.VISIBLE);
                                        } else {
                                            jointRemarkText.setText("-");
                                        }

                                        // Closed tickets are read-only: the status row, the
                                        // updated-by row and both schedule buttons are hidden.
                                        jointStatusLayout.setVisibility(View.GONE);
                                        jointUpdatedByLayout.setVisibility(View.GONE);
                                        confirmScheduleButton.setVisibility(View.GONE);
                                        rescheduleButton.setVisibility(View.GONE);

                                        jointInspectionContentLayout.setVisibility(View.VISIBLE);
                                        noScheduleLayout.setVisibility(View.GONE);
                                        jointInspectionLayout.setVisibility(View.VISIBLE);
                                    }
                                }
                            } else {
                                jointInspectionLayout.setVisibility(View.GONE);
                            }
                        }
                    }
                } else {
                    jointInspectionLayout.setVisibility(View.GONE);
                }
                break;
            default:
                jointInspectionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the joint inspection panel from a record whose schedule list is not null, by
     * inspection status: P shows a pending-confirmation proposal, A shows an accepted schedule
     * with the option to reschedule. Any other status leaves the fields untouched but the content
     * is still revealed at the end, where the no-schedule placeholder is hidden.
     */
    private void showJointInspection(InspectionRecord inspection){
        String inspectionStatus = inspection.getStatus();
        ArrayList<ScheduleEntry> scheduleList = inspection.getSchedules();

        // Reverses the returned list in place before reading it, so index 0 now holds what was the
        // last entry.
        Collections.reverse(scheduleList);

        if(inspectionStatus.equals("P")){
            // With several schedules, index 0 fills slot one and each later index overwrites slot
            // two. Example: [a, b, c] reversed is [c, b, a]; c goes to slot one, then b and
            // finally a to slot two, so slot two shows a.
            if(scheduleList.size() > 1){
                for(int i = 0 ; i < scheduleList.size() ; i++){
                    String date = scheduleList.get(i).getDate();

                    if(i == 0){
                        if(!TextUtils.isEmpty(date) && !date.equalsIgnoreCase("null")){
                            jointDateTime1Text.setText(date);
                            jointDateTime1Layout.setVisibility(View.VISIBLE);
                        } else {
                            jointDateTime1Text.setText("-");
                        }
                    } else {
                        if(!TextUtils.isEmpty(date) && !date.equalsIgnoreCase("null")){
                            jointDateTime2Text.setText(date);
                            jointDateTime2Layout.setVisibility(View.VISIBLE);
                        } else {
                            jointDateTime2Text.setText("-");
                        }
                    }
                }
            } else {
                // With a single schedule, slot one gets its date and slot two is shown with a
                // dash.
                String date = scheduleList.get(0).getDate();
                if(!TextUtils.isEmpty(date) && !date.equalsIgnoreCase("null")){
                    jointDateTime1Text.setText(date);
                    jointDateTime1Layout.setVisibility(View.VISIBLE);
                } else {
                    jointDateTime1Text.setText("-");
                }

                jointDateTime2Text.setText("-");
                jointDateTime2Layout.setVisibility(View.VISIBLE);
            }

            String remark = inspection.getRemark();
            if (!TextUtils.isEmpty(remark) && !remark.equalsIgnoreCase("null")) {
                jointRemarkText.setText(remark);
                jointRemarkLayout.setVisibility(View.VISIBLE);
            } else {
                jointRemarkText.setText("-");
            }

            // suggestedBy ADMIN sets the text for a proposal pending the unit owner, and only
            // non-staff viewers get the confirm button; any other value sets the text for one
            // pending the admin, and only staff or owners with canManageTicket get it.
            if(inspection.getSuggestedBy().equals("ADMIN")){
                jointStatusText.setText(getResources().getString(R.string.txt_pending_unit_owner_confirmation));
                if(isStaffOrOwner) {
                    confirmScheduleButton.setVisibility(View.GONE);
                } else {
                    confirmScheduleButton.setVisibility(View.VISIBLE);
                }
            } else {
                jointStatusText.setText(getResources().getString(R.string.txt_pending_admin_confirmation));
                if(isStaffOrOwner && canManageTicket) {
                    confirmScheduleButton.setVisibility(View.VISIBLE);
                } else {
                    confirmScheduleButton.setVisibility(View.GONE);
                }
            }

            // A pending proposal shows its status row and never offers reschedule. Slot titles are
            // not set in this branch, so they keep whatever the layout or an earlier call gave
            // them.
            jointStatusLayout.setVisibility(View.VISIBLE);
            jointUpdatedByLayout.setVisibility(View.GONE);
            rescheduleButton.setVisibility(View.GONE);
        } else if(inspectionStatus.equals("A")){
            // An accepted inspection shows its active schedule's date in slot one; a null active
            // schedule is caught and shown as a dash.
            try{
                String day1 = inspection.getActiveSchedule().getDate();
                if(!TextUtils.isEmpty(day1) && !day1.equalsIgnoreCase("null")){
                    jointDateTime1Title.setText(getResources().getString(R.string.txt_date_and_time));
                    jointDateTime1Title.setText(getResources().getString(R.string.txt_date_and_time));
                    jointDateTime1Text.setText(day1);
                    jointDateTime1Layout.setVisibility(View.VISIBLE);
                } else {
                    jointDateTime1Text.setText("-");
                }
            } catch (NullPointerException e){
                e.printStackTrace();
                jointDateTime1Text.setText("-");
            }

            String scheduler = inspection.getName();
            if(!TextUtils.isEmpty(scheduler) && !scheduler.equalsIgnoreCase("null")){
                jointDateTime2Title.setText(getResources().getString(R.string.txt_updated_by));
                jointDateTime2Text.setText(scheduler);
                jointDateTime2Layout.setVisibility(View.VISIBLE);
            } else {
                jointDateTime2Text.setText("-");
            }

            String remark = inspection.getRemark();
            if (!TextUtils.isEmpty(remark) && !remark.equalsIgnoreCase("null")) {
                jointRemarkText.setText(remark);
                jointRemarkLayout.setVisibility(View.VISIBLE);
            } else {
                jointRemarkText.setText("-");
            }

            // Only reschedule may be offered here; the check uses canManageTicket alone, which is
            // true for residents as well as for staff with a managing role.
            jointUpdatedByLayout.setVisibility(View.GONE);
            jointStatusLayout.setVisibility(View.GONE);
            confirmScheduleButton.setVisibility(View.GONE);

            if(canManageTicket) {
                rescheduleButton.setVisibility(View.VISIBLE);
            } else {
                rescheduleButton.setVisibility(View.GONE);
            }
        }

        // Runs for every inspection status, including ones neither branch handles.
        jointInspectionContentLayout.setVisibility(View.VISIBLE);
        noScheduleLayout.setVisibility(View.GONE);
    }

    /**
     * Builds the toolbar settings menu from a custom layout, shows or hides its actions by ticket
     * status, role and linked tickets, then wires each action. Visibility is computed inside a try
     * block that only logs failures, so the dialog still opens, with any row not yet set keeping
     * the layout's default.
     */
    private void showSettingsDialog(){
        View alertDialogView = LayoutInflater.from(getActivity()).
                inflate(R.layout.dialog_defect_report_details_setting, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(alertDialogView);
        builder.setCancelable(true);

        Button repairCompletedButton    = (Button) alertDialogView.findViewById(R.id.btn_repair_completed);
        Button closeTicketButton        = (Button) alertDialogView.findViewById(R.id.btn_close_ticket);
        Button scheduleHistoryButton    = (Button) alertDialogView.findViewById(R.id.btn_schedule_history);
        Button viewSignatureButton      = (Button) alertDialogView.findViewById(R.id.btn_view_signature);
        Button reopenDefectItemButton   = (Button) alertDialogView.findViewById(R.id.btn_reopen_defect_item);
        Button viewAllTicketsButton     = (Button) alertDialogView.findViewById(R.id.btn_view_all_tickets);

        LinearLayout repairCompletedLayout  = (LinearLayout) alertDialogView.findViewById(R.id.ll_repair_completed);
        LinearLayout closeTicketLayout      = (LinearLayout) alertDialogView.findViewById(R.id.ll_close_ticket);
        LinearLayout scheduleHistoryLayout  = (LinearLayout) alertDialogView.findViewById(R.id.ll_schedule_history);
        LinearLayout viewSignatureLayout    = (LinearLayout) alertDialogView.findViewById(R.id.ll_view_signature);
        LinearLayout reopenLayout           = (LinearLayout) alertDialogView.findViewById(R.id.ll_reopen_defect_item);
        LinearLayout viewAllTicketsLayout   = (LinearLayout) alertDialogView.findViewById(R.id.ll_view_all_tickets);

        LinearLayout rootLayout             = (LinearLayout) alertDialogView.findViewById(R.id.layout_root);
        RelativeLayout buttonsRelativeLayout = (RelativeLayout) alertDialogView.findViewById(R.id.rl_buttons);
        LinearLayout buttonsLayout          = (LinearLayout) alertDialogView.findViewById(R.id.ll_buttons);

        View repairCompletedDividerView     = alertDialogView.findViewById(R.id.v_repair_completed);
        View closeTicketDividerView         = alertDialogView.findViewById(R.id.v_close_ticket);
        View scheduleHistoryDividerView     = alertDialogView.findViewById(R.id.v_schedule_history);
        View viewSignatureDividerView       = alertDialogView.findViewById(R.id.v_view_signature);
        View reopenDividerView              = alertDialogView.findViewById(R.id.v_reopen_defect_item);
        View viewAllTicketsDividerView      = alertDialogView.findViewById(R.id.v_view_all_tickeets);

        try {
            //  status: N / IP / PS / TC
            switch (ticketDetail.getStatus()) {
                // Example: for an IP ticket a DMT staff member gets the repair completed row and a
                // resident does not; close, signature and reopen stay hidden for both. A status
                // outside the four cases leaves every row as the layout defines it.
                case "N":
                    repairCompletedLayout.setVisibility(View.GONE);
                    closeTicketLayout.setVisibility(View.GONE);
                    scheduleHistoryLayout.setVisibility(View.GONE);
                    viewSignatureLayout.setVisibility(View.GONE);
                    reopenLayout.setVisibility(View.GONE);
                    break;
                case "IP":
                    if (isStaffOrOwner && canManageTicket) {
                        repairCompletedLayout.setVisibility(View.VISIBLE);
                    } else {
                        repairCompletedLayout.setVisibility(View.GONE);
                    }
                    closeTicketLayout.setVisibility(View.GONE);
                    scheduleHistoryLayout.setVisibility(View.GONE);
                    viewSignatureLayout.setVisibility(View.GONE);
                    reopenLayout.setVisibility(View.GONE);
                    break;
                case "PS":
                    repairCompletedLayout.setVisibility(View.GONE);
                    if (ticketDetail.isCanClose()) {
                        closeTicketLayout.setVisibility(View.VISIBLE);
                    } else {
                        closeTicketLayout.setVisibility(View.GONE);
                    }
                    // The schedule history choice made here and in TC is replaced by the joint
                    // inspection check further down.
                    scheduleHistoryLayout.setVisibility(View.VISIBLE);

                    viewSignatureLayout.setVisibility(View.GONE);
                    reopenLayout.setVisibility(View.GONE);
                    break;
                case "TC":
                    repairCompletedLayout.setVisibility(View.GONE);
                    closeTicketLayout.setVisibility(View.GONE);
                    scheduleHistoryLayout.setVisibility(View.VISIBLE);
                    viewSignatureLayout.setVisibility(View.VISIBLE);

                    // Whether reopening is allowed is decided by the ticket model from the same
                    // three role values.
                    if( ticketDetail.canOverrideByCrm(isStaffOrOwner, canManageTicket, sessionRole) ) {
                        reopenLayout.setVisibility(View.VISIBLE);
                    } else {
                        reopenLayout.setVisibility(View.GONE);
                    }
                    break;
            }

            // Linked tickets add the view-all row in any status.
            if(ticketDetail.isHadLinkedDefect()){
                viewAllTicketsLayout.setVisibility(View.VISIBLE);
            } else {
                viewAllTicketsLayout.setVisibility(View.GONE);
            }

            // Final say on schedule history: shown only when a joint inspection exists, is enabled
            // and the viewer is not a contractor; a missing joint inspection is caught and hides
            // the row.
            try {
                if(ticketDetail.getJointInspection().isEnabled() && !sessionRole.equalsIgnoreCase("CONTRACTOR") ) {
                    scheduleHistoryLayout.setVisibility(View.VISIBLE);
                } else {
                    scheduleHistoryLayout.setVisibility(View.GONE);
                }
            } catch (NullPointerException e){
                e.printStackTrace();
                scheduleHistoryLayout.setVisibility(View.GONE);
            }
        } catch ( Exception e ){
            Log.e(TAG, "" + e.getMessage() );
        }

        // The transparent window background lets the custom layout's own background show; tapping
        // outside closes the menu.
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // Each menu action dismisses the menu first, then acts.
        repairCompletedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                //  no open cases left: mark the repairs completed directly
                ArrayList<DefectReport> openCases = ticketDetail.getOpenCases();

                if( openCases.isEmpty() ){
                    sendRepairCompleted();
                } else {
                    //  go to repairs completed fragment
                    Fragment newFragment = new RepairsCompletedFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    Bundle bundle = new Bundle();
                    bundle.putString("fragment_from", "DRDetailsFragment");
                    bundle.putString("ticket_id", ticketId);
                    bundle.putSerializable("defect_item_list", openCases);

                    newFragment.setArguments(bundle);

                    FragmentTransaction ft = fragmentManager.beginTransaction();

                    ft.remove(DefectReportDetailsFragment.this);
                    ft.replace(R.id.frame_container, newFragment);
                    ft.addToBackStack(TAG);
                    ft.commit();
                }
            }
        });

        closeTicketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                Fragment newFragment                = new CloseTicketFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("fragment_from", "DRDetailsFragment");
                bundle.putString("ticket_id", ticketId);

                newFragment.setArguments(bundle);

                FragmentTransaction ft = fragmentManager.beginTransaction();

                ft.remove(DefectReportDetailsFragment.this);
                ft.replace(R.id.frame_container, newFragment);
                ft.addToBackStack(TAG);
                ft.commit();
            }
        });

        scheduleHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                Fragment newFragment                = new ScheduleHistoryFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("fragment_from", "DRDetailsFragment");
                bundle.putString("ticket_id", ticketId);

                newFragment.setArguments(bundle);

                FragmentTransaction ft = fragmentManager.beginTransaction();

                ft.remove(DefectReportDetailsFragment.this);
                ft.replace(R.id.frame_container, newFragment);
                ft.addToBackStack(TAG);
                ft.commit();
            }
        });

        // The signature screen gets the ticket's fields and signature from the loaded ticket
        // rather than only the ticket id.
        viewSignatureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                Fragment newFragment                = new DefectReportSignatureFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("fragment_from", "DRDetailsFragment");
                bundle.putString("ticket_no", ticketDetail.getTicketNo() );
                bundle.putString("date_time", ticketDetail.getCreatedTime() );
                bundle.putString("lot", ticketDetail.getLotNo() );
                bundle.putString("unit_name", ticketDetail.getUnit() );
                bundle.putString("reported_by", ticketDetail.getName() );
                bundle.putString("relationship", ticketDetail.getRelationship() );
                bundle.putSerializable("signature", ticketDetail.getSignature() );

                newFragment.setArguments(bundle);

                FragmentTransaction ft = fragmentManager.beginTransaction();

                ft.remove(DefectReportDetailsFragment.this);
                ft.replace(R.id.frame_container, newFragment);
                ft.addToBackStack(TAG);
                ft.commit();
            }
        });

        // Reopen passes the full case list under the key defect_item.
        reopenDefectItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                Fragment newFragment                = new DefectReportReopenFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("fragment_from", "DRDetailsFragment");
                bundle.putString("ticket_id", ticketId);
                bundle.putSerializable("defect_item", ticketDetail.getCases() );

                newFragment.setArguments(bundle);

                FragmentTransaction ft = fragmentManager.beginTransaction();

                ft.remove(DefectReportDetailsFragment.this);
                ft.replace(R.id.frame_container, newFragment);
                ft.addToBackStack(TAG);
                ft.commit();
            }
        });

        // Linked tickets are listed by ticket id together with the unit name.
        viewAllTicketsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                Fragment newFragment                = new LinkedTicketListingFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("fragment_from", "DRDetailsFragment");
                bundle.putString("ticket_id", ticketId);
                bundle.putString("unit_name", ticketDetail.getUnit());

                newFragment.setArguments(bundle);

                FragmentTransaction ft = fragmentManager.beginTransaction();

                ft.remove(DefectReportDetailsFragment.this);
                ft.replace(R.id.frame_container, newFragment);
                ft.addToBackStack(TAG);
                ft.commit();
            }
        });
    }

    /**
     * Shows a non-cancelable confirmation after a successful repairs-completed update; only the OK
     * button closes it. It reuses the shared dialog field, replacing the reference to the settings
     * menu that was dismissed before the update started.
     */
    private void showRepairCompletedDialog(){
        View alertDialogView = LayoutInflater.from(getActivity()).
                inflate(R.layout.dialog_common, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(alertDialogView);
        builder.setCancelable(false);

        LinearLayout rootLayout     = (LinearLayout) alertDialogView.findViewById(R.id.layout_root);
        ImageView iconImageView     = (ImageView) alertDialogView.findViewById(R.id.img_icon);
        Button buttonOk             = (Button) alertDialogView.findViewById(R.id.btn_ok);
        TextView messageTextView    = (TextView) alertDialogView.findViewById(R.id.tv_msg);

        // Icon and message are set inside a try that only logs, so a failure there still lets the
        // dialog show.
        try {
            iconImageView.setImageResource(R.drawable.dialog_icon_thick);
            messageTextView.setText(getResources().getString(R.string.txt_repairs_completed_success_msg)) ;
        }catch (Exception e){
            Log.e(TAG, "" + e.getMessage() );
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Same connectivity checks as fetchDefectDetails, but starts UpdateStatusTask with status PS,
     * the status this screen labels as pending signature.
     */
    private void sendRepairCompleted(){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isServerReachable()) {
                new UpdateStatusTask(statusUpdateAction, token, ticketId, "PS").execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.hideProgressDialog();
                String str;
                str = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), str, false);
            }
        } else {
            CommonUtilities.hideProgressDialog();
            String str;
            str = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), str, false);
        }
    }

    /**
     * Unregisters the receiver from onCreate; the activity is still attached at this point in the
     * fragment lifecycle, so getActivity can be used.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"DESTROY");
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * Loads the ticket on a background thread and renders it on the main thread. doInBackground
     * writes the fragment's shared request fields and ticketDetail; onPostExecute reads them and
     * fills the views only when the fragment is still added and the request succeeded.
     */
    private class FetchDetailsTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient;
        private final String action;
        private final String token;
        private final String ticketId;
        private final boolean showProgress;

        /**
         * Captures its inputs at construction, so later changes to the fragment's fields do not
         * alter this request.
         */
        FetchDetailsTask(String action, String token, String ticketId, boolean showProgress){
            apiClient                   = new WebServiceClient();
            this.action                 = action;
            this.token                  = token;
            this.ticketId               = ticketId;
            this.showProgress           = showProgress;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A fresh parameter set per request, replacing the field shared with UpdateStatusTask.
            requestParams               = new MultipartParams();
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iTicketId", ticketId);
            responseData                = apiClient.send(requestParams);
            // The response map is read by key: success holds the flag as text, parsed so only a
            // case-insensitive "true" counts; error holds the message; data holds the ticket JSON.
            requestSuccess              = Boolean.parseBoolean(responseData.get("success").toString());
            errorMessage                = responseData.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseData));

            // On a JSON error ticketDetail keeps the value it held before, while requestSuccess
            // stays true.
            if (requestSuccess) {
                try {
                    JSONObject jsonObjectData = new JSONObject(responseData.get("data").toString());
                    ticketDetail    = new InspectionTicket(jsonObjectData) ;
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG ,"Fail to catch json data. ");
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        /**
         * Runs on the main thread before the request; silent reloads skip the progress dialog.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(showProgress){
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        /**
         * Hides the progress dialog first, so it closes even when nothing is rendered; isAdded
         * keeps views and resources untouched after the fragment has left its activity.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(showProgress){
                CommonUtilities.hideProgressDialog();
            }
            if (isAdded() && requestSuccess) {
                // updateCanClose lets the ticket work out from the viewer's role values whether it
                // can be closed; the settings dialog later reads the result through isCanClose.
                try {
                    //  pass the user's role information to the ticket
                    ticketDetail.updateCanClose( isStaffOrOwner, canManageTicket, sessionRole ) ;

                    // The ticket number becomes the toolbar title; an empty value or the text
                    // "null" falls back to the generic defect report title. The same "null" text
                    // check recurs for each field below, with a dash as the fallback.
                    if( !TextUtils.isEmpty(ticketDetail.getTicketNo()) && !ticketDetail.getTicketNo().equalsIgnoreCase("null")){
                        toolbarTitle.setText( ticketDetail.getTicketNo() );
                    } else {
                        toolbarTitle.setText( getResources().getString(R.string.txt_defect_report) );
                    }

                    //  status: N / IP / PS / TC
                    switch (ticketDetail.getStatus()) {
                        // Each status sets the label text, its background colour and whether the
                        // settings icon appears.
                        case "N":
                            statusText.setText(getResources().getString(R.string.txt_new));
                            statusText.setBackgroundColor(getResources().getColor(R.color.status_reject_text_color));

                            if(ticketDetail.isHadLinkedDefect()){
                                toolbarIconButton.setVisibility(View.VISIBLE);
                            } else {
                                toolbarIconButton.setVisibility(View.GONE);
                            }
                            break;
                        case "IP":
                            statusText.setText(getResources().getString(R.string.txt_in_progress_dash));
                            statusText.setBackgroundColor(getResources().getColor(R.color.status_pending_color));

                            // For IP, staff and owners with canManageTicket always get the icon,
                            // since the menu offers them repair completed; everyone else gets it
                            // only when linked tickets exist.
                            if(isStaffOrOwner) {
                                if(canManageTicket){
                                    toolbarIconButton.setVisibility(View.VISIBLE);
                                } else {
                                    //  otherwise only when there are linked tickets
                                    if(ticketDetail.isHadLinkedDefect()){
                                        toolbarIconButton.setVisibility(View.VISIBLE);
                                    } else {
                                        toolbarIconButton.setVisibility(View.GONE);
                                    }
                                }
                            } else {
                                if(ticketDetail.isHadLinkedDefect()){
                                    toolbarIconButton.setVisibility(View.VISIBLE);
                                } else {
                                    toolbarIconButton.setVisibility(View.GONE);
                                }
                            }

                            break;
                        case "PS":
                            statusText.setText(getResources().getString(R.string.txt_pending_signature));
                            statusText.setBackgroundColor(getResources().getColor(R.color.common_text_color));

                            // For PS the icon is hidden only when all three hold: no joint
                            // inspection required, the inspection disabled or the viewer a
                            // contractor, and no linked tickets. Example: not required, disabled
                            // and no links gives no icon; a linked ticket alone brings it back. A
                            // null joint inspection is caught and the check is redone without that
                            // middle term.
                            try {
                                if (!ticketDetail.isRequireJointInspection()
                                        && (!ticketDetail.getJointInspection().isEnabled() || sessionRole.equalsIgnoreCase("CONTRACTOR") )
                                        && !ticketDetail.isHadLinkedDefect()) {                             //  joint inspection not shown to contractor
                                    toolbarIconButton.setVisibility(View.GONE);
                                } else {
                                    toolbarIconButton.setVisibility(View.VISIBLE);
                                }
                            } catch (NullPointerException e){
                                e.printStackTrace();
                                if (!ticketDetail.isRequireJointInspection()
                                        && !ticketDetail.isHadLinkedDefect()) {
                                    toolbarIconButton.setVisibility(View.GONE);
                                } else {
                                    toolbarIconButton.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case "TC":
                            // Closed tickets always show the icon, because the menu always offers
                            // signature viewing in TC.
                            statusText.setText(getResources().getString(R.string.txt_closed));
                            statusText.setBackgroundColor(getResources().getColor(R.color.status_positive));
                            toolbarIconButton.setVisibility(View.VISIBLE);
                            break;
                        // An unknown status hides the status label.
                        default:
                            statusText.setVisibility(View.GONE);
                    }

                    if(TextUtils.isEmpty(ticketDetail.getTicketNo()) ||
                            ticketDetail.getTicketNo().equalsIgnoreCase("null")){
                        ticketIdText.setText("-");
                    } else {
                        ticketIdText.setText(ticketDetail.getTicketNo());
                    }

                    if(TextUtils.isEmpty(ticketDetail.getCreatedTime()) ||
                            ticketDetail.getCreatedTime().equalsIgnoreCase("null")){
                        dateTimeText.setText("-");
                    } else {
                        dateTimeText.setText(ticketDetail.getCreatedTime());
                    }

                    //  staff only
                    if(isStaffOrOwner){
                        // Lot, unit, days taken and due date are filled only for staff and owners;
                        // for residents each whole row is hidden.
                        if(TextUtils.isEmpty(ticketDetail.getLotNo()) ||
                                ticketDetail.getLotNo().equalsIgnoreCase("null")){
                            lotNoText.setText("-");
                        } else {
                            lotNoText.setText(ticketDetail.getLotNo());
                        }
                    } else {
                        lotNoLayout.setVisibility(View.GONE);
                    }

                    //  staff only
                    if(isStaffOrOwner){
                        if(TextUtils.isEmpty(ticketDetail.getUnit()) ||
                                ticketDetail.getUnit().equalsIgnoreCase("null")){
                            unitNoText.setText("-");
                        } else {
                            unitNoText.setText(ticketDetail.getUnit());
                        }
                    } else {
                        unitNoLayout.setVisibility(View.GONE);
                    }

                    if(TextUtils.isEmpty(ticketDetail.getName()) ||
                            ticketDetail.getName().equalsIgnoreCase("null")){
                        reportedByText.setText("-");
                    } else {
                        reportedByText.setText(ticketDetail.getName());
                    }

                    if(TextUtils.isEmpty(ticketDetail.getRelationship()) ||
                            ticketDetail.getRelationship().equalsIgnoreCase("null")){
                        relationshipText.setText("-");
                    } else {
                        // Known relationship codes map to localized labels; any other value leaves
                        // the label empty rather than showing a dash.
                        String relationship = "";
                        if(ticketDetail.getRelationship().equalsIgnoreCase("OWNER")) {
                            relationship = getResources().getString(R.string.txt_owner);
                        }else if(ticketDetail.getRelationship().equalsIgnoreCase("FAMILY")) {
                            relationship = getResources().getString(R.string.txt_family);
                        }else if(ticketDetail.getRelationship().equalsIgnoreCase("RELATIVE")) {
                            relationship = getResources().getString(R.string.txt_relative);
                        }else if(ticketDetail.getRelationship().equalsIgnoreCase("FRIEND")) {
                            relationship = getResources().getString(R.string.txt_friend);
                        }else if(ticketDetail.getRelationship().equalsIgnoreCase("TENANT")) {
                            relationship = getResources().getString(R.string.txt_tenant);
                        }
                        relationshipText.setText(relationship);
                    }

                    //   staff only
                    if(isStaffOrOwner){
                        if(TextUtils.isEmpty(ticketDetail.getDayTaken()) ||
                                ticketDetail.getDayTaken().equalsIgnoreCase("null")){
                            daysTakenText.setText("-");
                        } else {
                            // Counts "0" and "1" use the singular template and all others the
                            // plural, with [count] replaced by the raw text; for example "1" gives
                            // the singular text with 1 and "3" the plural text with 3.
                            if(ticketDetail.getDayTaken().equalsIgnoreCase("0") ||
                                    ticketDetail.getDayTaken().equalsIgnoreCase("1")){
                                daysTakenText.setText(getResources().getString(R.string.txt_day_count).
                                        replace("[count]", ticketDetail.getDayTaken()));
                            } else {
                                daysTakenText.setText(getResources().getString(R.string.txt_days_count).
                                        replace("[count]", ticketDetail.getDayTaken()));
                            }
                        }
                    } else {
                        daysTakenLayout.setVisibility(View.GONE);
                    }

                    //   staff only
                    if(isStaffOrOwner){
                        if(TextUtils.isEmpty(ticketDetail.getDueDate()) ||
                                ticketDetail.getDueDate().equalsIgnoreCase("null")){
                            dueDateText.setText("-");
                        } else {
                            dueDateText.setText(ticketDetail.getDueDate());
                        }
                    } else {
                        dueDateLayout.setVisibility(View.GONE);
                    }

                    // The item count is the size of the case list; without a list the row is
                    // hidden.
                    if ( ticketDetail.getCases() != null ) {
                        defectItemsText.setText(getResources().getString(R.string.txt_defect_item_count).
                                replace("[count]", String.valueOf(ticketDetail.getCases().size())));
                    } else {
                        defectItemsLayout.setVisibility(View.GONE);
                    }

                    // Runs after the fields above, so the joint inspection panel reflects the
                    // freshly loaded ticket.
                    updateJointInspectionView();

                    // Content is revealed only after everything above succeeds; an exception
                    // anywhere in this block skips this step and is only printed.
                    contentLayout.setVisibility(View.VISIBLE);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Sends a status change for the ticket, always behind a progress dialog. On success it asks
     * this screen and the report listing to reload through broadcasts and shows the success
     * dialog.
     */
    private class UpdateStatusTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient;
        private final String action;
        private final String token;
        private final String ticketId;
        private final String status;

        UpdateStatusTask(String action, String token, String ticketId, String status){
            apiClient           = new WebServiceClient();
            this.action         = action;
            this.token          = token;
            this.ticketId       = ticketId;
            this.status         = status;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Same shared fields as the detail fetch plus sStatus; the error entry of the response
            // is not read here.
            requestParams           = new MultipartParams();
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iTicketId", ticketId);
            requestParams.putString("sStatus", status);
            responseData            = apiClient.send(requestParams);
            requestSuccess          = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseData));

            if (!requestSuccess) {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CommonUtilities.hideProgressDialog();
            if (isAdded() && requestSuccess) {
                // This action matches the one the receiver from onCreate handles, so once
                // delivered it triggers a silent fetchDefectDetails.
                final Intent detailsIntent = new Intent("com.epicamera.vms.i_neighbour.defect_report.get_defect_details");
                detailsIntent.putExtra("show_progress", false);
                getActivity().sendBroadcast(detailsIntent);

                // A second action, for the report listing, is sent with the same silent flag.
                final Intent refreshIntent = new Intent("com.epicamera.vms.i_neighbour.defect_report.refresh_report_listing");
                refreshIntent.putExtra("show_progress", false);
                getActivity().sendBroadcast(refreshIntent);

                // Shown at once; the reload arrives separately through the broadcast receiver.
                showRepairCompletedDialog();
            }
        }

    }
}
