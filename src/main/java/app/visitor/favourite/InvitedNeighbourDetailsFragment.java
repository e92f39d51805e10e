/*
 * Shows the details of one visitor invited by a neighbour and lets the resident send that
 * neighbour a reminder about a pending visit. onCreate reads the session token and the visitor id
 * from the arguments and starts LoadVisitorTask. That task fetches the visitor over the network
 * and fills the string fields. Its onPostExecute writes them into the views that onCreateView
 * binds. NotifyVisitorTask sends the reminder, then starts the load again so the screen shows the
 * new notification state. Both tasks write to the same requestParams, response and success fields,
 * and the back button's target depends on the caller argument and the isDataLoaded flag.
 */
package app.visitor.favourite;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.payment.ui.ResidenceVisitorsFragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.ProfilePhotoTask;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvitedNeighbourDetailsFragment extends Fragment {
    private String tag = "InvitedNeighbourDetailsFragment";
    /**
     * Action names sent as the sAction parameter: the first fetches the visitor record, the second
     * sends the reminder.
     */
    private String visitorAction = "getNeighbourVisitor";
    private String notifyAction = "notifyVisitorNeighbour";
    /**
     * One parameter set is shared by both tasks. Each request overwrites the same three keys
     * before sending, so a reload after a notification reuses this object with new values.
     */
    MultipartParams requestParams = new MultipartParams();
    /**
     * Response, success flag and data array are written by whichever task's doInBackground ran
     * last and read later in that task's onPostExecute.
     */
    HashMap <String, Object> response;
    Boolean success;
    JSONArray dataArray;
    private SessionManager userSession;
    private String token = "";
    private String userId, condoId, companyId, userType;
    private String caller;
    private String visitorId, visitorName, visitorStatus, unitNo, visitType, gender = "", visitPurpose, photoUrl, remark, visitDate, visitTime, departDate, departTime, visitorToken, notified, notifiedTime;
    /**
     * Becomes true only after a notification request succeeds. The back button then rebuilds the
     * visitors list instead of popping one entry.
     */
    private boolean isDataLoaded = false;
    private ImageButton backButton, calendarButton;
    private ImageView photoView, moreVisitorDetailButton, moreVisitationDetailButton;
    private TextView hostNameText, rejectReasonText, unitNoText, visitDateText, visitTimeText, arrivalText, departureText, visitPurposeText, notificationTimeText;
    private LinearLayout visitDetailsLayout, visitorDetailsLayout, rejectReasonLayout, oneTimeVisitLayout, multipleVisitLayout, socialMediaLayout;
    /**
     * Track whether each collapsible section is expanded. Both start true, so both sections open
     * expanded and the first tap collapses them.
     */
    private Boolean visitorDetailsVisible = true, visitDetailsVisible = true;
    private Button notifyButton;
    private ProgressBar progressBar;

    /**
     * Pops back to the first back-stack entry, inclusive, which empties the whole back stack. It
     * does nothing when the stack is already empty.
     */
    private void popBackStack(){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(0).getName(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
    /**
     * Starts LoadVisitorTask only when the network is available and the device check passes.
     * Otherwise it dismisses any open progress dialog and shows a dialog naming the reason: lost
     * connection to host, or no internet.
     */
    public void loadVisitor() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new InvitedNeighbourDetailsFragment.LoadVisitorTask(visitorAction, token, visitorId).execute();
                // The shared login flag is cleared right after the task is started, before its
                // result arrives.
                CommonUtilities.isLoggedInFlag = false;
            } else {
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
     * Same guard pattern as loadVisitor, but it starts NotifyVisitorTask. A successful
     * notification leads back into loadVisitor from that task's onPostExecute.
     */
    public void notifyNeighbour() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new InvitedNeighbourDetailsFragment.NotifyVisitorTask(notifyAction, token, visitorId).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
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

    public void setupListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the screen was opened from the notification dialog activity, back defers to
                // the activity. caller comes from the arguments and must be non-null here.
                if (caller.equalsIgnoreCase("NotificationDialogActivity")) {
                    getActivity().onBackPressed();
                }else {
                    // After a successful notification, the back stack is cleared and a fresh
                    // ResidenceVisitorsFragment replaces the container, so the list reflects the
                    // change. Without a notification, only the top entry is popped.
                    if (isDataLoaded) {
                        ResidenceVisitorsFragment fragment = new ResidenceVisitorsFragment();
                        popBackStack();
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.frame_container, fragment);
                        transaction.commit();
                        CommonUtilities.isAdvertisementReady = true;
                    } else {
                        getActivity().getSupportFragmentManager().popBackStack();
                        CommonUtilities.isAdvertisementReady = true;
                    }
                }
            }
        });

        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a calendar content URI ending in /time/<current millis>, which makes the
                // calendar app open at the present moment rather than at a specific event.
                long startMillis = System.currentTimeMillis();
                Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                builder.appendPath("time");
                ContentUris.appendId(builder, startMillis);
                Intent eventViewIntent = new Intent(Intent.ACTION_VIEW)
                        .setData(builder.build());
                startActivity(eventViewIntent);
            }
        });

        moreVisitorDetailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapses or expands the visitor section. The icon shows horizontal dots while
                // collapsed and vertical dots while expanded, and the flag keeps the next tap
                // consistent.
                if (visitorDetailsVisible) {
                    visitorDetailsLayout.setVisibility(View.GONE);
                    visitorDetailsVisible = false;
                    moreVisitorDetailButton.setImageDrawable(getResources().getDrawable(R.drawable.icn_dot_horizontal));
                } else {
                    visitorDetailsLayout.setVisibility(View.VISIBLE);
                    visitorDetailsVisible = true;
                    moreVisitorDetailButton.setImageDrawable(getResources().getDrawable(R.drawable.icn_dot_vertical));
                }
            }
        });

        moreVisitationDetailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same collapse and expand toggle as above, applied to the visit details section.
                if (visitDetailsVisible) {
                    visitDetailsLayout.setVisibility(View.GONE);
                    visitDetailsVisible = false;
                    moreVisitationDetailButton.setImageDrawable(getResources().getDrawable(R.drawable.icn_dot_horizontal));
                } else {
                    visitDetailsLayout.setVisibility(View.VISIBLE);
                    visitDetailsVisible = true;
                    moreVisitationDetailButton.setImageDrawable(getResources().getDrawable(R.drawable.icn_dot_vertical));
                }
            }
        });

        notifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyNeighbour();
            }
        });
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Saved session.
        userSession = new SessionManager(getActivity().getApplicationContext());
        // Session values are loaded before reading user details. The token read here is later
        // passed to both tasks as sToken.
        userSession.load();
        HashMap<String, String> user = userSession.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        condoId = user.get("condoid");
        companyId = user.get("companyid");

        // The arguments must carry a caller string and a visitor id under the key ID. The id
        // selects the record, and the caller decides the back button's behaviour.
        Bundle bundle = getArguments();
        caller = bundle.getString("caller");
        visitorId = bundle.getString("ID");
        Log.d(tag, "bundle: " + bundle);

        // Loading starts in onCreate, before onCreateView has bound the views that onPostExecute
        // later fills.
        loadVisitor();
    }

    /**
     * Looks up every view the listeners and the load result touch. It must run before
     * setupListeners, which calls methods on these references.
     */
    private void bindViews(View view){
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        photoView = (ImageView) view.findViewById(R.id.img_photo);
        hostNameText = (TextView) view.findViewById(R.id.tv_host_name);
        rejectReasonText = (TextView) view.findViewById(R.id.tv_reject_reason);
        visitDateText = (TextView) view.findViewById(R.id.tv_visit_date);
        visitTimeText = (TextView) view.findViewById(R.id.tv_visit_time);
        arrivalText = (TextView) view.findViewById(R.id.tv_arrival);
        departureText = (TextView) view.findViewById(R.id.tv_departure);
        visitPurposeText = (TextView) view.findViewById(R.id.tv_visit_purpose);
        unitNoText = (TextView) view.findViewById(R.id.tv_unit_no);
        visitDetailsLayout = (LinearLayout) view.findViewById(R.id.linear_visit_details);
        visitorDetailsLayout = (LinearLayout) view.findViewById(R.id.linear_visitor_details);
        rejectReasonLayout = (LinearLayout) view.findViewById(R.id.linear_reject_reason);
        oneTimeVisitLayout = (LinearLayout) view.findViewById(R.id.linear_one_time_visit);
        multipleVisitLayout = (LinearLayout) view.findViewById(R.id.linear_multiple_visit);
        moreVisitorDetailButton = (ImageView) view.findViewById(R.id.img_more_visitor_detail);
        moreVisitationDetailButton = (ImageView) view.findViewById(R.id.img_more_visitation_detail);
        notificationTimeText = (TextView) view.findViewById(R.id.tv_notification_time);
        notifyButton = (Button) view.findViewById(R.id.btn_notify);
        calendarButton = (ImageButton) view.findViewById(R.id.img_calender);
        progressBar = (ProgressBar) view.findViewById(R.id.pBar);
        socialMediaLayout = (LinearLayout) view.findViewById(R.id.linear_social_media);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_invited_neighbour_details, container, false);
        bindViews(rootView);
        setupListeners();
        return rootView;
    }

    /**
     * Fetches one visitor record. The network call runs in the background, and the fields are
     * shown on the UI thread once it finishes.
     */
    private class LoadVisitorTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient jsonClient = new WebServiceClient();
        private final String action;
        private final String token;
        private final String visitorId;

        /**
         * The action, token and id are captured when the task is created, so a later change to the
         * fragment's fields does not affect a task that is already running.
         */
        LoadVisitorTask(String action, String token, String visitorId){
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams.putString("sAction", action);
            requestParams.putString("iVisitorId", visitorId);
            requestParams.putString("sToken", token);

            response = jsonClient.send(requestParams);

            // Boolean.parseBoolean gives true only for the text "true" in any case. Any other
            // value, such as "1", counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // Only the first object of the returned data array is used. An empty array
                    // makes getJSONObject throw, and that is handled by the catch below.
                    dataArray = new JSONArray(response.get("data").toString());

                    //get first object in the array.
                    JSONObject data = dataArray.getJSONObject(0);
                    // Every key is read with getString, which throws when a key is absent. Fields
                    // read before the missing key keep their new values, and the rest keep
                    // whatever they held before.
                    visitorName = data.getString("Name");
                    visitorStatus = data.getString("Status");
                    unitNo = data.getString("Unit");
                    visitType = data.getString("VisitType");
                    gender = data.getString("Gender");
                    visitPurpose = data.getString("VisitPurpose");
                    photoUrl = data.getString("Photo");
                    remark = data.getString("Remark");
                    visitDate = data.getString("VisitDate");
                    visitTime = data.getString("VisitTime");
                    departDate = data.getString("DepartDate");
                    departTime = data.getString("DepartTime");
                    visitorToken = data.getString("VisitorToken");
                    notified = data.getString("Notified");
                    notifiedTime = data.getString("NotifiedTime");

                } catch (JSONException e) {
                    // A parse failure is only logged. success stays true, so onPostExecute still
                    // fills the views from the fields.
                    e.printStackTrace();
                    Log.d(tag, "Fail to catch json data. ");
                }
            } else {
                Log.e(tag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Display progress bar
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismiss progress bar
            CommonUtilities.dismissProgressDialog();
            if (!isAdded()){
                return;
            }

            if (success) {
                // The shared advertisement flag is set on each successful load.
                CommonUtilities.isAdvertisementReady = true;

                // A photo is fetched only when the URL is non-null, not the text "null" and not
                // blank. Otherwise a placeholder icon is shown.
                if (photoUrl != null && !(photoUrl.equals("null") || photoUrl.trim().equals(""))){
                    new ProfilePhotoTask(photoUrl, gender, progressBar, photoView).execute();
                }else{
                    // Without a photo, the progress bar is shown for 1000 ms and then swapped for
                    // the placeholder. This gives the same loading look as a real download. The
                    // Handler is created on the UI thread, so the swap runs there.
                    progressBar.setVisibility(View.VISIBLE);
                    photoView.setVisibility(View.GONE);

                    // All three gender branches set the same gray user icon.
                    if (gender.equalsIgnoreCase("M")){
                        photoView.setImageResource(R.drawable.icn_user_gray);
                    }else if (gender.equalsIgnoreCase("F")){
                        photoView.setImageResource(R.drawable.icn_user_gray);
                    }else{
                        photoView.setImageResource(R.drawable.icn_user_gray);
                    }

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            photoView.setVisibility(View.VISIBLE);
                        }
                    }, 1000);
                }

                hostNameText.setText(visitorName);

                // A one-time visit shows a single date and time. A multiple visit shows arrival
                // and departure as "date, time" pairs, for example VisitDate "Mon" and VisitTime
                // "10:00" give "Mon, 10:00". Any other visit type leaves both layouts as the
                // layout file defines them.
                if (visitType.equals("ONE")){
                    oneTimeVisitLayout.setVisibility(View.VISIBLE);
                    multipleVisitLayout.setVisibility(View.GONE);
                    visitDateText.setText(visitDate);
                    visitTimeText.setText(visitTime);
                }else if(visitType.equals("MULTIPLE")){
                    oneTimeVisitLayout.setVisibility(View.GONE);
                    multipleVisitLayout.setVisibility(View.VISIBLE);
                    arrivalText.setText(visitDate + ", " + visitTime);
                    departureText.setText(departDate + ", " + departTime);
                }

                String purpose;
                // Known purpose codes are matched case-insensitively and mapped to localized
                // strings, so "dropoff" shows the drop-off/pick-up text. An unrecognised code is
                // shown exactly as the server sent it.
                if (visitPurpose.equalsIgnoreCase("FAMILY_FRIEND")){
                    purpose = getResources().getString(R.string.txt_family_friend);
                }else if(visitPurpose.equalsIgnoreCase("CONTRACTOR")){
                    purpose = getResources().getString(R.string.txt_contractor);
                }else if(visitPurpose.equalsIgnoreCase("DROPOFF")){
                    purpose = getResources().getString(R.string.txt_drop_off_pick_up);
                }else if(visitPurpose.equalsIgnoreCase("OPENHOUSE")){
                    purpose = getResources().getString(R.string.txt_open_house_party);
                }else if(visitPurpose.equalsIgnoreCase("OTHERS")){
                    purpose = getResources().getString(R.string.txt_others);
                }else if(visitPurpose.equalsIgnoreCase("FAMILY")){
                    purpose = getResources().getString(R.string.txt_family);
                }else if(visitPurpose.equalsIgnoreCase("FRIEND")){
                    purpose = getResources().getString(R.string.txt_friend);
                }else if(visitPurpose.equalsIgnoreCase("FUNERAL")){
                    purpose = getResources().getString(R.string.txt_funeral);
                }else if(visitPurpose.equalsIgnoreCase("CARPENTER")){
                    purpose = getResources().getString(R.string.txt_carpenter);
                }else if(visitPurpose.equalsIgnoreCase("PARTY")){
                    purpose = getResources().getString(R.string.txt_party);
                }else if(visitPurpose.equalsIgnoreCase("GAS")){
                    purpose = getResources().getString(R.string.txt_gas);
                }else if(visitPurpose.equalsIgnoreCase("TUTOR")){
                    purpose = getResources().getString(R.string.txt_tutor);
                }else if(visitPurpose.equalsIgnoreCase("WIRINGMAN")){
                    purpose = getResources().getString(R.string.txt_wiringman);
                }else{
                    purpose = visitPurpose;
                }

                visitPurposeText.setText(purpose);
                unitNoText.setText(unitNo);

                // The status code chooses the colour and which controls appear. A status other
                // than A, P, R or T leaves the views unchanged.
                switch (visitorStatus) {
                    case "A":
                        //Approved case
                        socialMediaLayout.setBackgroundColor(getResources().getColor(R.color.status_approve_color));
                        socialMediaLayout.setVisibility(View.VISIBLE);
                        break;
                    case "P":
                        //Pending case
                        socialMediaLayout.setBackgroundColor(getResources().getColor(R.color.status_pending_color));
                        socialMediaLayout.setVisibility(View.VISIBLE);
                        // Pending is the only status that shows the notify button.
                        notifyButton.setVisibility(View.VISIBLE);

                        // When the neighbour was already notified, the [DateTime] placeholder in
                        // the template is replaced with NotifiedTime, for example "10:30", and the
                        // button is greyed and disabled. That disabled state also stops
                        // NotifyVisitorTask from reloading again.
                        if (notified.equalsIgnoreCase("Y")) {
                            String last_task_msg = getResources().getString(R.string.txt_last_nofication_sent);
                            last_task_msg = last_task_msg.replace("[DateTime]", notifiedTime);

                            notificationTimeText.setText(last_task_msg);
                            notificationTimeText.setVisibility(View.VISIBLE);
                            notifyButton.setBackgroundResource(R.drawable.button_grey_square);
                            notifyButton.setEnabled(false);
                        } else {
                            notificationTimeText.setVisibility(View.GONE);
                            notifyButton.setEnabled(true);
                        }
                        break;
                    case "R":
                        //Rejected case
                        socialMediaLayout.setBackgroundColor(getResources().getColor(R.color.status_reject_color));
                        rejectReasonLayout.setVisibility(View.VISIBLE);
                        // An empty remark shows a fixed no-reason message instead of a blank line.
                        if (remark.isEmpty()){
                            rejectReasonText.setText(getResources().getString(R.string.txt_no_reason_provided));
                        }else{
                            rejectReasonText.setText(remark);
                        }

                        // For rejected visits, the calendar button and the social-media strip are
                        // hidden. The strip's background colour is set first but is not seen while
                        // the strip is gone.
                        calendarButton.setVisibility(View.GONE);
                        socialMediaLayout.setVisibility(View.GONE);
                        break;
                    case "T":
                        //Expired case
                        socialMediaLayout.setBackgroundColor(getResources().getColor(R.color.status_reject_color));
                        rejectReasonLayout.setVisibility(View.VISIBLE);
                        // Expired visits reuse the reject-reason row with fixed red text and hide
                        // the same controls as the rejected case.
                        rejectReasonText.setTextColor(Color.parseColor("#ff0202"));
                        rejectReasonText.setText(getResources().getString(R.string.txt_expired));
                        calendarButton.setVisibility(View.GONE);
                        socialMediaLayout.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sends the reminder for the current visitor and reports only success or failure. No data from
     * the response is shown.
     */
    private class NotifyVisitorTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient jsonClient = new WebServiceClient();
        private final String action;
        private final String token;
        private final String visitorId;

        NotifyVisitorTask(String action, String token, String visitorId){
            this.action = action;
            this.token = token;
            this.visitorId = visitorId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Writes the same three keys as LoadVisitorTask into the shared params, with the
            // notify action in place of the fetch action.
            requestParams.putString("sAction", action);
            requestParams.putString("iVisitorId", visitorId);
            requestParams.putString("sToken", token);

            response = jsonClient.send(requestParams);

            // As in LoadVisitorTask, only the text "true" in any case counts as success.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (!success) {
                Log.e(tag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Display progress bar
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismiss progress bar
            CommonUtilities.dismissProgressDialog();
            // As in LoadVisitorTask, the dialog is closed before this check so it closes even on a
            // detached fragment.
            if (!isAdded()){
                return;
            }

            if (success) {
                // After a successful notification, the back button rebuilds the visitors list
                // instead of simply popping.
                isDataLoaded = true;
                CommonUtilities.isAdvertisementReady = true;

                // The visitor is reloaded only while the button is still enabled. The reload then
                // reads the server's Notified and NotifiedTime values, shows the last-sent time
                // and disables the button.
                if (notifyButton.isEnabled()){
                    loadVisitor();
                }
            }
        }
    }
}
