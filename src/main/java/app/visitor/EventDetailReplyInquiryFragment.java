/*
 * Displays one event inquiry, loads its replies into a list, and lets the user post a new reply
 * after the event's current state has been checked. onCreate reads the session, the role and the
 * arguments, and onCreateView then binds the views and wires the listeners; that order matters
 * because bindViews relies on flags set in onCreate. Submitting a reply runs a chain of tasks:
 * EventDetailTask fetches the event's status, then ReplySubmitTask posts the text, then
 * InquiryRepliesTask reloads the list. The three AsyncTask subclasses share the fragment's
 * requestParams, response and requestSuccess fields. Each task writes those fields in
 * doInBackground and reads them back in onPostExecute.
 */
package app.visitor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ioicommunity.R;
import de.hdodenhof.circleimageview.CircleImageView;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.ProfilePhotoTask;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows an event inquiry with its replies and lets the user post a reply.
 */
public class EventDetailReplyInquiryFragment extends Fragment {

    // ========== Create Components ========== //
    private LinearLayout replyBox, parentReplyLayout, replyLayout;
    private RelativeLayout noReplyLayout;
    private RecyclerView replyList;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Replaced with a fresh ReplyListAdapter every time InquiryRepliesTask succeeds.
     */
    private RecyclerView.Adapter replyAdapter;
    /**
     * Kept as a field so the OK button listener in showEventStatusDialog can dismiss the dialog it
     * belongs to.
     */
    private AlertDialog dialog;
    private TextView hostNameText, updaterText, updatedDateText, updateDescText, charCountText;
    private ImageButton backButton, submitButton;
    private ImageView photoView;
    private EditText replyInput;
    private ScrollView scrollView;

    /**
     * Only InquiryRepliesTask uses this dialog; the other two tasks go through
     * CommonUtilities.showProgressDialog instead.
     */
    ProgressDialog progressDialog;
    SessionManager sessionManager;
    AccountSettingManager userSettings;

    // ==================== Variables ==================== //

    // For API use
    private String addResponseAction = "addEventInquiryResponse", getRepliesAction = "getEventInquiryReplies", getDetailAction = "getEventDetail";

    /**
     * One instance shared by every task; each task puts its own action, token and id keys into it
     * before calling WebServiceClient.send.
     */
    MultipartParams requestParams = new MultipartParams();
    /**
     * Written on a background thread by whichever task ran last, then read in that task's
     * onPostExecute.
     */
    HashMap<String, Object> response;
    JSONArray responseData, inquiryArray;
    /**
     * Parsed from the response's "success" value; only the text "true", in any letter case, gives
     * true.
     */
    Boolean requestSuccess;

    /**
     * Session token read in onCreate and passed to every task's constructor.
     */
    private String token = "", userRole = "";
    String errorMessage;

    // Hides the reply box when requested through the arguments
    private boolean hideReplyBox;
    /**
     * inquiryId comes from the arguments; loopInquiryId holds each array entry's id while
     * bindInquiryHeader searches for a match.
     */
    private int inquiryId, loopInquiryId;

    // For replies
    private String replyName, replyGender, replyPhoto, replyMessage, replyCreatedTime;
    /**
     * The same list object is handed to ReplyListAdapter, so clearing and refilling it in
     * InquiryRepliesTask changes what the adapter shows.
     */
    ArrayList<HashMap<String, Object>> replies = new ArrayList<>();

    // For inquiry
    com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();

    Bitmap photoBitmap = null;

    // Boolean flag for event status
    private boolean isRecurring = false, isRegRequired = false, isEventHappening = false, isRegClosed = false,
            isEventActive = false, isEventExpired = false, isEventCancelled = false;
    /**
     * Filled from the last "Detail" entry that EventDetailTask parses, then turned into dates and
     * flags in its onPostExecute.
     */
    private String eventStatus, eventType, eventStartDate, eventStartTime, eventEndDate, eventEndTime,
            requiredReg, regStartDate, regEndDate;

    /**
     * These start as empty strings so the header still binds, with the gray icon and empty text,
     * when no array entry matches inquiryId.
     */
    private String updaterName = "", updaterGender = "", updaterPhoto = "", updaterMessage = "",
            updaterCreatedTime = "";

    /**
     * userRoleCode is "RESIDENT", "ADMIN" or left empty, and it is sent as the sType parameter of
     * the event detail request.
     */
    private String eventId = "", inquiryArrJson = "", userRoleCode = "";
    /**
     * replyAllowed must be settled in onCreate before bindViews reads it.
     */
    private boolean isAdmin = false, replyAllowed = true;

    /**
     * Parses the inquiry array passed in the arguments and copies the entry whose inquiryId equals
     * this fragment's id into the header fields. It then fills the photo, name, date and message
     * views. It is called from setupListeners, so it runs during onCreateView.
     */
    public void bindInquiryHeader() {

        try {

            // An empty string skips the parsing step, and the header binds with the default empty
            // values.
            if (!inquiryArrJson.equals("")) {
                inquiryArray = new JSONArray(inquiryArrJson);

                for (int i = 0; i < inquiryArray.length(); ++i) {
                    JSONObject joInquiry = inquiryArray.getJSONObject(i);
                    loopInquiryId = joInquiry.getInt("inquiryId");

                    // Entries with other ids are passed over; if more than one entry matches, the
                    // last one wins.
                    if (inquiryId == loopInquiryId) {
                        updaterName = joInquiry.getString("name");
                        updaterGender = joInquiry.getString("gender");
                        updaterPhoto = joInquiry.getString("photo");
                        updaterMessage = joInquiry.getString("message");
                        updaterCreatedTime = joInquiry.getString("createdtime");
                    }
                    // This call sits inside the loop, so one replies request starts for each array
                    // entry; an array of three inquiries starts three InquiryRepliesTask runs.
                    fetchReplies();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("EventDetailReplyInquiryFragment", e.getMessage());
        }

        // org.json returns the text "null" for a JSON null, so both "null" and an empty string
        // count as having no photo; in that case the gray user icon is shown for every gender
        // value.
        if (!updaterPhoto.equals("null") && !updaterPhoto.equals("")) {
            // Universal Image Loader's loadImageSync loads the image on the calling thread, so
            // view creation waits until the image arrives.
            photoBitmap = imageLoader.loadImageSync(updaterPhoto);
            photoView.setImageBitmap(photoBitmap);
        } else if (updaterGender.equalsIgnoreCase("M")) {
            photoView.setImageResource(R.drawable.icn_user_gray);
        } else if (updaterGender.equalsIgnoreCase("F")) {
            photoView.setImageResource(R.drawable.icn_user_gray);
        } else {
            photoView.setImageResource(R.drawable.icn_user_gray);
        }

        updaterText.setText(updaterName);
        // The first pattern is the same one EventDetailTask uses to parse server date-times.
        updatedDateText.setText(CommonUtilities.formatDateWithPatterns("dd-MMM-yyyy, hh:mm a", "dd MMM yyyy, hh:mm a", updaterCreatedTime));
        // The message goes through CommonUtilities.decryptString before display; reply rows in the
        // adapter are treated the same way.
        updateDescText.setText(com.ixririx.ioicommunity.utils.CommonUtilities.decryptString(updaterMessage));
    }

    // Fetch reply list from API server
    public void fetchReplies() {
        // All three request methods follow the same guard: check for a network, then pass the
        // device check, and only then start the task. If either check fails, any open progress
        // dialog is closed and a message dialog is shown instead.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new InquiryRepliesTask(getRepliesAction, token, inquiryId).execute();
                // Cleared after each task start, in the same way in all three request methods.
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), msg, false);
        }
    }

    // Listeners
    public void setupListeners() {

        // The header is bound here, so the replies requests it starts are issued while the view is
        // still being created.
        bindInquiryHeader();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the back stack to return to the previous fragment.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        replyLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The keyboard is hidden only when the touched layout itself holds focus.
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }

                // Returning false leaves the touch unconsumed, so scrolling and child views still
                // receive it.
                return false;
            }
        });

        parentReplyLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }

                return false;
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                // Tapping submit does not post the reply right away. It first reloads the event
                // detail, and EventDetailTask decides whether to submit or to show a status
                // dialog.
                fetchEventDetail(eventId);
            }
        });

        // Hide the keyboard when the input loses focus
        replyInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Hides the keyboard as soon as focus leaves the reply field.
                if (!hasFocus) {
                    hideKeyboard(v);
                }

            }
        });

        replyInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the current length against 500. For example, typing "Hello" shows "5 /
                // 500". This listener only counts characters; it does not enforce the limit.
                charCountText.setText(String.valueOf(s.length()) + " / 500");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });
    }

    // Fetch event detail
    private void fetchEventDetail(String eventId) {
        // Uses the same network and device-check guard as fetchReplies, with userRoleCode sent as
        // the request type.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new EventDetailTask(getDetailAction, token, eventId, userRoleCode).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), msg, false);
        }
    }

    // Create component
    public void bindViews(View view) {

        // Looks up the views and sets up the replies RecyclerView with a vertical
        // LinearLayoutManager. It also applies the reply-box state computed in onCreate. A few of
        // the looked-up layouts are kept only as locals.
        hostNameText = (TextView) view.findViewById(R.id.tv_host_name);

        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);

        replyLayout = (LinearLayout) view.findViewById(R.id.ll_reply);
        LinearLayout updateTopLayout = (LinearLayout) view.findViewById(R.id.ll_update_top);
        LinearLayout replyInquiryLayout = (LinearLayout) view.findViewById(R.id.ll_reply_inquiry);
        noReplyLayout = (RelativeLayout) view.findViewById(R.id.rl_no_reply);

        photoView = (ImageView) view.findViewById(R.id.img_photo);
        submitButton = (ImageButton) view.findViewById(R.id.img_submit);

        updaterText = (TextView) view.findViewById(R.id.tv_updater);
        updatedDateText = (TextView) view.findViewById(R.id.tv_updated_datetime);
        updateDescText = (TextView) view.findViewById(R.id.tv_update_desc);

        replyInput = (EditText) view.findViewById(R.id.edt_reply);
        charCountText = (TextView) view.findViewById(R.id.tv_reply_char_count);
        TextView noReplyText = (TextView) view.findViewById(R.id.tv_no_replies);

        scrollView = (ScrollView) view.findViewById(R.id.sv_reply_inquiry);

        // Layout
        replyBox = (LinearLayout) view.findViewById(R.id.ll_replybox);
        replyList = (RecyclerView) view.findViewById(R.id.rv_reply);

        parentReplyLayout = (LinearLayout) view.findViewById(R.id.ll_parent_reply);

        // Fixed size tells RecyclerView that adapter changes do not resize the list view itself.
        replyList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        replyList.setLayoutManager(layoutManager);

        hostNameText.setText(getResources().getString(R.string.txt_inquiry));

        // Hide the reply box if requested, otherwise disable it when replying is not allowed
        if (hideReplyBox) {
            // The hideReplyBox argument takes priority: the box is removed entirely and the
            // replyAllowed check is not reached.
            replyBox.setVisibility(View.GONE);
        } else {
            // When replying is turned off, the box stays visible but the input and the button are
            // disabled, and the button shows the grey send icon.
            if (!replyAllowed) {
                replyBox.setEnabled(false);
                replyInput.setEnabled(false);
                submitButton.setEnabled(false);
                submitButton.setBackgroundResource(R.drawable.icn_commentsent_grey);
            }
        }
    }

    /**
     * Reads the session user, maps the role to a request code and admin flag, and reads the
     * fragment arguments. It also decides whether replying is allowed. getArguments is used
     * without a null check, so the fragment must be created with a Bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.open();
        HashMap<String, String> user = sessionManager.getUserDetails();
        // The "userid" and "companyid" values are read on the next lines but their results are not
        // stored.
        token = user.get("token");
        user.get("userid");
        user.get("companyid");
        userRole = user.get("usertype");

        // Roles outside the four listed leave userRoleCode empty and isAdmin false.
        if (userRole != null && !userRole.isEmpty()) {
            if (userRole.equalsIgnoreCase("RESIDENT") || userRole.equalsIgnoreCase("RESIDENTOWNER")) {
                userRoleCode = "RESIDENT";
                isAdmin = false;
            } else if (userRole.equalsIgnoreCase("STAFF") || userRole.equalsIgnoreCase("OWNER")) {
                // STAFF and OWNER both map to "ADMIN"; RESIDENT and RESIDENTOWNER both map to
                // "RESIDENT".
                userRoleCode = "ADMIN";
                isAdmin = true;
            }
        }

        Bundle bundle = getArguments();
        String eventFrom = bundle.getString("FRAGMENT_FROM");
        String fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
        inquiryArrJson = bundle.getString("inquiryArr");
        hideReplyBox = bundle.getBoolean("hideReplyBox");
        // The key is spelled "InquirtId", so the caller must use that exact spelling; a missing
        // int key yields 0.
        inquiryId = bundle.getInt("InquirtId");
        eventId = bundle.getString("EventId");

        Log.d("EventDetailReplyInquiryFragment", "bundle: " + bundle);

        userSettings = new AccountSettingManager(getActivity().getApplicationContext());
        // The snapshot call's return value is not used here.
        userSettings.getSettingsSnapshot();

        // Disallow replying when the event management permission is turned off
        if (CommonUtilities.isFormatChecked && !CommonUtilities.adPolicyMap.isEmpty()) {
            // This check runs only when CommonUtilities.isFormatChecked is set and the policy map
            // is non-empty. If the NEIGHBOUR_MANAGE_EVENT policy is disabled, replyAllowed becomes
            // false, and bindViews then disables the reply box.
            if (!CommonUtilities.adPolicyMap.get("NEIGHBOUR_MANAGE_EVENT").isEnabled()) {
                replyAllowed = false;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // bindViews must run before setupListeners, because the listeners and bindInquiryHeader
        // use the views it assigns.
        View mainView = inflater.inflate(R.layout.fragment_event_detail_reply_inquiry, container, false);
        // bind components
        bindViews(mainView);
        // Listeners
        setupListeners();

        return mainView;
    }

    /**
     * Builds a custom alert from dialog_common that explains why the reply cannot be sent. The
     * type value "EXPIRED", "CANCELLED" or "STARTED" selects the leading sentence; any other value
     * leaves it empty.
     */
    private void showEventStatusDialog(String type) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setView(v);
        // The dialog is not cancelable, so only the OK button closes it.
        alert.setCancelable(false);

        LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout_root);
        ImageView imgView = (ImageView) v.findViewById(R.id.img_icon);
        Button btnOk = (Button) v.findViewById(R.id.btn_ok);
        TextView msgTextView = (TextView) v.findViewById(R.id.tv_msg);

        try {
            String description = "";

            imgView.setImageResource(R.drawable.icon_alert);

            if (type.equalsIgnoreCase("EXPIRED")) {
                description = getResources().getString(R.string.txt_unable_to_response_event_expired);
            } else if (type.equals("CANCELLED")) {
                description = getResources().getString(R.string.txt_unable_to_response_event_cancelled);
            } else if (type.equalsIgnoreCase("STARTED")) {
                description = getResources().getString(R.string.txt_unable_to_response_event_started);
            }

            // The contact-the-management-team sentence is always appended. With an unknown type,
            // the message begins with a single space.
            String msg = description + " " + getResources().getString(R.string.txt_contact_management_team_for_further_assistancce);
            msgTextView.setText(msg);
        } catch (Exception e) {
            Log.e("EventDetailReplyInquiryFragment", "" + e.getMessage());
        }

        dialog = alert.create();
        // The transparent window background lets the custom layout's own background show through.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the dialog also reloads the replies, so the list and the reply box
                // visibility refresh after a refused submit.
                dialog.dismiss();
                fetchReplies();
            }
        });
    }

    // Submit reply to API server
    public void submitReply(String message) {
        // Called from EventDetailTask.onPostExecute with the reply text once the event checks have
        // passed.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new ReplySubmitTask(addResponseAction, token, inquiryId, message).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), msg, false);
        }
    }

    // Hide keyboard
    public void hideKeyboard(View view) {
        // Hides the soft keyboard for the window that holds the given view.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // ====================================================== //
    // ================== Asynctask(s) start ================== //
    // ====================================================== //

    // Submitting reply into API server
    private class ReplySubmitTask extends AsyncTask<Void, Void, Void> {
        /**
         * Posts one reply for inquiryId. On success it clears the input and reloads the replies.
         */
        WebServiceClient apiClient = new WebServiceClient();
        private final String token;
        private final String action;
        private final int inquiryId;
        private final String message;

        ReplySubmitTask(String action, String token, int inquiryId, String message) {
            this.action = action;
            this.token = token;
            this.inquiryId = inquiryId;
            // The message is passed through CommonUtilities.decryptStringAlt once, at
            // construction, and that result is what gets sent as sMessage.
            this.message = CommonUtilities.decryptStringAlt(message);
        }

        @Override
        protected Void doInBackground(Void... param) {
            // Construct parameters
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putInt("iInquiryId", inquiryId);
            requestParams.putString("sMessage", message);
            requestParams.putString("sRequestType", "GET");

            // Make a request using the arguments
            response = apiClient.send(requestParams);
            // response.get("success") is dereferenced directly, so the client's result map must
            // contain that key.
            requestSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            // Log a failed request
            if (!requestSuccess) {
                Log.e("EventDetailReplyInquiryFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The shared CommonUtilities progress dialog stays up until onPostExecute dismisses
            // it.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            // isAdded guards against touching views after the fragment has been detached while the
            // request was running.
            if (isAdded()) {
                if (requestSuccess) {
                    // Only a non-empty field is cleared; the reload afterwards is what shows the
                    // new reply in the list.
                    if (!replyInput.getText().toString().equalsIgnoreCase("")) {
                        replyInput.setText("");
                    }

                    fetchReplies();
                }
            }
        }
    }

    /**
     * Fetches the event's status, type, dates and registration fields. Its onPostExecute then
     * decides whether the pending reply may be submitted.
     */
    private class EventDetailTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();
        private final String token;
        private final String action;
        private final String eventId;
        private final String userType;

        EventDetailTask(String action, String token, String eventId, String userType) {
            this.action = action;
            this.token = token;
            this.eventId = eventId;
            this.userType = userType;
        }

        @Override
        protected Void doInBackground(Void... param) {
            // Construct parameters
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iEventId", eventId);
            requestParams.putString("sType", userType);

            // Make a request using the arguments
            response = apiClient.send(requestParams);
            // The "error" value is also read unconditionally, so a response without it would throw
            // here.
            requestSuccess = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();

            Log.d("RESPONSE", String.valueOf(response));

            // Handle response if success
            if (requestSuccess) {
                try {
                    // This compares String references. It is true here because fetchEventDetail
                    // passes the getDetailAction field itself.
                    if (action == getDetailAction) {
                        responseData = new JSONArray(response.get("data").toString());

                        // Each "data" entry holds a "Detail" array encoded as text, which is
                        // parsed again. Every detail entry overwrites the same fields, so the last
                        // one is kept.
                        for (int i = 0; i < responseData.length(); ++i) {
                            JSONObject joEvent = responseData.getJSONObject(i);

                            JSONArray jaDetail = new JSONArray(joEvent.get("Detail").toString());

                            for (int j = 0; j < jaDetail.length(); ++j) {
                                JSONObject joDetail = jaDetail.getJSONObject(j);

                                eventStatus = joDetail.getString("eventStatus");
                                eventType = joDetail.getString("eventType");
                                eventStartDate = joDetail.getString("eventStartDate");
                                eventStartTime = joDetail.getString("eventStartTime");
                                eventEndDate = joDetail.getString("eventEndDate");
                                eventEndTime = joDetail.getString("eventEndTime");
                                requiredReg = joDetail.getString("requiredReg");
                                regStartDate = joDetail.getString("regStart");
                                regEndDate = joDetail.getString("regEnd");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("EventDetailReplyInquiryFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("EventDetailReplyInquiryFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            Log.d("EventDetailReplyInquiryFragment", "status: " + requestSuccess);

            if (requestSuccess) {
                try {
                    // Dates arrive as "dd-MMM-yyyy", and times as "hh:mm a" with English month
                    // names, so they can be joined into the second pattern.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);

                    // Each date defaults to the moment it is created. An empty field, or a parse
                    // that is skipped, therefore compares as roughly "now".
                    Date eventStartDateConverted = new Date();
                    Date eventEndDateConverted = new Date();
                    Date regStartDateConverted = new Date();
                    Date regEndDateConverted = new Date();
                    Date eventStartDateTimeConverted = new Date();
                    Date eventEndDateTimeConverted = new Date();

                    // Joining the date and time gives text in the dateTimeFormat pattern. For
                    // example, a start date in "dd-MMM-yyyy" plus "09:00 AM" becomes "dd-MMM-yyyy,
                    // 09:00 AM".
                    String eventStartDateTimeValue = eventStartDate + ", " + eventStartTime;
                    // The end moment is built from the start date together with the end time.
                    String eventEndDateTimeValue = eventStartDate + ", " + eventEndTime;

                    // A ParseException stops the remaining parses in this block, and every later
                    // date keeps its creation-time default.
                    try {
                        eventStartDateConverted = dateFormat.parse(eventStartDate);
                        // eventStartDate is parsed without an emptiness check, while the other
                        // fields are parsed only when non-empty.
                        if (!eventEndDate.isEmpty()) {
                            eventEndDateConverted = dateFormat.parse(eventEndDate);
                        }
                        if (!regStartDate.isEmpty()) {
                            regStartDateConverted = dateFormat.parse(regStartDate);
                        }
                        if (!regEndDate.isEmpty()) {
                            regEndDateConverted = dateFormat.parse(regEndDate);
                        }

                        if (!eventStartTime.isEmpty()) {
                            eventStartDateTimeConverted = dateTimeFormat.parse(eventStartDateTimeValue);
                        }

                        if (!eventEndTime.isEmpty()) {
                            eventEndDateTimeConverted = dateTimeFormat.parse(eventEndDateTimeValue);
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Recurring events are checked against whole dates; other events are checked
                    // against exact start and end times.
                    if (eventType.equalsIgnoreCase("RECURRING")) {
                        isRecurring = true;
                    } else {
                        isRecurring = false;
                    }

                    if (requiredReg.equalsIgnoreCase("Y")) {
                        isRegRequired = true;
                    } else {
                        isRegRequired = false;
                    }

                    // Each comparison below measures against this one snapshot of the current
                    // time.
                    Date currentDateTime = new Date();

                    // Event status check
                    if (eventStatus.equalsIgnoreCase("A")) {
                        // "A", "I" and "C" each set exactly one of the three status flags. Any
                        // other code leaves the flags as they were before.
                        isEventActive = true;
                        isEventExpired = false;
                        isEventCancelled = false;
                    } else if (eventStatus.equalsIgnoreCase("I")) {
                        isEventExpired = true;
                        isEventActive = false;
                        isEventCancelled = false;
                    } else if (eventStatus.equalsIgnoreCase("C")) {
                        isEventCancelled = true;
                        isEventActive = false;
                        isEventExpired = false;
                    }

                    // Everything after this point, including the submit itself, runs only for an
                    // active event.
                    if (isEventActive) {
                        // Check whether event is still happening
                        if (isRecurring) {
                            // This reads as (start <= now < end) or now == end. A date parsed
                            // without a time means midnight, so any later moment on the end date
                            // already counts as past the end.
                            if (((currentDateTime.compareTo(eventStartDateConverted) > 0 || currentDateTime.compareTo(eventStartDateConverted) == 0)
                                    && currentDateTime.compareTo(eventEndDateConverted) < 0) || currentDateTime.compareTo(eventEndDateConverted) == 0) {
                                isEventHappening = true;
                            } else {
                                isEventHappening = false;
                            }
                        } else {
                            // Both ends are inclusive here. If now is after the start time and
                            // before or equal to the end moment, the event counts as happening and
                            // the reply is refused.
                            if ((currentDateTime.compareTo(eventStartDateTimeConverted) > 0 || currentDateTime.compareTo(eventStartDateTimeConverted) == 0)
                                    && (currentDateTime.compareTo(eventEndDateTimeConverted) < 0 || currentDateTime.compareTo(eventEndDateTimeConverted) == 0)) {
                                isEventHappening = true;
                            } else {
                                isEventHappening = false;
                            }
                        }

                        // Check whether registration is closed
                        if (isRegRequired) {
                            // Registration closes once now passes the registration end date, which
                            // is taken as midnight at the start of that day.
                            if (currentDateTime.compareTo(regEndDateConverted) > 0) {
                                isRegClosed = true;
                            } else {
                                isRegClosed = false;
                            }
                        } else {
                            isRegClosed = false;
                        }

                        Log.d("EventDetailReplyInquiryFragment", "Response click: "
                                + "\nisEventExpired[" + isEventExpired + "]"
                                + "\nisEventCancelled[" + isEventCancelled + "]"
                                + "\nisEventHappening[" + isEventHappening + "]"
                                + "\nisRegClosed[" + isRegClosed + "]");

                        if (isEventExpired) {
                            showEventStatusDialog("EXPIRED");
                        } else if (isEventCancelled) {
                            showEventStatusDialog("CANCELLED");
                        } else if (isEventHappening) {
                            showEventStatusDialog("STARTED");
                        } else {
                            // The text is compared only against "", so a field holding just spaces
                            // is still submitted.
                            if (!(replyInput.getText().toString().equalsIgnoreCase(""))) {
                                submitReply(replyInput.getText().toString());
                            } else {
                                // Shown when the reply field is empty; nothing is sent.
                                Toast.makeText(getActivity(), "Please fill in compulsory field.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    // Get Inquiry Replies list
    private class InquiryRepliesTask extends AsyncTask<Void, Void, Void> {
        /**
         * Loads all replies for inquiryId into the shared replies list and rebuilds the adapter on
         * success. If the request fails, the list is hidden and the empty-state layout is shown.
         */
        WebServiceClient apiClient = new WebServiceClient();
        private final String token, action;
        private final int inquiryId;

        InquiryRepliesTask(String action, String token, int inquiryId) {
            this.action = action;
            this.token = token;
            this.inquiryId = inquiryId;
        }

        @Override
        protected Void doInBackground(Void... param) {
            // Construct parameters
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putInt("iInquiryId", inquiryId);
            requestParams.putString("sRequestType", "GET");

            // Make a request using the arguments
            response = apiClient.send(requestParams);
            // Success is decided only by the "success" flag. A successful response with zero
            // entries still shows the list rather than the no-reply layout.
            requestSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            // Handle response if success
            if (requestSuccess) {
                try {
                    // This is a String reference comparison; it holds because fetchReplies passes
                    // the getRepliesAction field itself.
                    if (action == getRepliesAction) {
                        responseData = new JSONArray(response.get("data").toString());

                        // The list is cleared before refilling, so repeated loads replace the
                        // replies instead of appending duplicates.
                        replies.clear();

                        for (int i = 0; i < responseData.length(); ++i) {
                            JSONObject joData = responseData.getJSONObject(i);

                            replyName = joData.getString("name");
                            replyGender = joData.getString("gender");
                            replyPhoto = joData.getString("photo");
                            replyMessage = joData.getString("message");
                            replyCreatedTime = joData.getString("createdtime");

                            // Each reply becomes a map with the five keys that ReplyListAdapter
                            // reads back.
                            HashMap<String, Object> replyData = new HashMap<>();
                            replyData.put("name", replyName);
                            replyData.put("gender", replyGender);
                            replyData.put("photo", replyPhoto);
                            replyData.put("message", replyMessage);
                            replyData.put("createdtime", replyCreatedTime);

                            replies.add(replyData);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("EventDetailReplyInquiryFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("EventDetailReplyInquiryFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The window must exist before show, so its background is made transparent here.
            // setContentView is applied after show to swap in the custom loading layout.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            progressDialog.dismiss();

            // Same isAdded guard as the other tasks, since this can finish after the fragment
            // leaves the screen.
            if (isAdded()) {
                if (requestSuccess) {

                    // On success the list replaces the no-reply layout, and the reply box
                    // visibility then follows the status flags that EventDetailTask set.
                    replyList.setVisibility(View.VISIBLE);
                    noReplyLayout.setVisibility(View.GONE);
                    if (isEventHappening || isEventCancelled || isEventCancelled) {
                        replyBox.setVisibility(View.GONE);
                    } else {
                        replyBox.setVisibility(View.VISIBLE);
                    }

                    // A new adapter wraps the same replies list on every load.
                    replyAdapter = new ReplyListAdapter(replies);
                    // Aims at the last reply; with three replies this is position 2.
                    replyList.scrollToPosition(replies.size() - 1);
                    replyAdapter.notifyDataSetChanged();
                    replyList.setAdapter(replyAdapter);

                    // Posting waits until the pending layout pass finishes, so getBottom reflects
                    // the newly bound list when the scroll view moves to the end.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.smoothScrollTo(0, scrollView.getBottom());
                        }
                    });

                } else {

                    replyList.setVisibility(View.GONE);
                    noReplyLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    // ================================================== //
    // ================== Adapter start ================== //
    // ================================================== //
    public class ReplyListAdapter extends RecyclerView.Adapter<ReplyListAdapter.ReplyViewHolder> {

        /**
         * Holds the list passed in, not a copy, so it always reflects the fragment's replies
         * field.
         */
        private ArrayList<HashMap<String, Object>> replies = new ArrayList<>();

        public ReplyListAdapter(ArrayList<HashMap<String, Object>> replyList) {
            this.replies = replyList;
            Log.d("EventDetailReplyInquiryFragment", "replyList: " + replies.size() + replies);
        }

        @Override
        public ReplyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row uses the list_single_inquiry layout.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_single_inquiry, parent, false);

            return new ReplyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ReplyViewHolder holder, int position) {

            // Values are read by the keys InquiryRepliesTask stored and cast back to String.
            String name = (String) replies.get(position).get("name");
            String gender = (String) replies.get(position).get("gender");
            String photo = (String) replies.get(position).get("photo");
            String message = (String) replies.get(position).get("message");
            // Formatted with the same pattern pair that the inquiry header uses for its date.
            String createdtime = CommonUtilities.formatDateWithPatterns("dd-MMM-yyyy, hh:mm a", "dd MMM yyyy, hh:mm a", (String) replies.get(position).get("createdtime"));

            // Each row hides the time block and shows the sender block with the name and formatted
            // time. A ProfilePhotoTask then loads the photo into the row's CircleImageView, using
            // the gender and the row's progress bar.
            if (isAdmin) {
                holder.timeLayout.setVisibility(View.GONE);
                holder.senderLayout.setVisibility(View.VISIBLE);
                holder.senderNameText.setText(name);
                holder.inquiryDatetimeText.setText(createdtime);

                ProfilePhotoTask asyncTask = new ProfilePhotoTask(photo, gender, holder.senderPhotoProgress, holder.senderPhoto);
                asyncTask.execute();

            } else {
                holder.timeLayout.setVisibility(View.GONE);
                holder.senderLayout.setVisibility(View.VISIBLE);
                holder.senderNameText.setText(name);
                holder.inquiryDatetimeText.setText(createdtime);

                ProfilePhotoTask asyncTask = new ProfilePhotoTask(photo, gender, holder.senderPhotoProgress, holder.senderPhoto);
                asyncTask.execute();
            }

            // Row text is decoded the same way as the header message, through
            // CommonUtilities.decryptString.
            holder.inquiryText.setText(CommonUtilities.decryptString(message));
            // The reply field of this shared row layout is hidden, so each row shows only the
            // sender and the message.
            holder.replyText.setVisibility(View.GONE);

        }

        @Override
        public int getItemCount() {
            // Tracks the live size of the shared replies list.
            return replies.size();
        }

        public class ReplyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout senderLayout, timeLayout;
            ProgressBar senderPhotoProgress;
            CircleImageView senderPhoto;
            TextView senderNameText, inquiryText, inquiryDatetimeText, replyText;

            /**
             * Looks up the row views once, so onBindViewHolder can reuse them across recycled
             * rows.
             */
            public ReplyViewHolder(View itemView) {
                super(itemView);

                LinearLayout inquiryLayout = (LinearLayout) itemView.findViewById(R.id.ll_inquiry);
                senderLayout = (LinearLayout) itemView.findViewById(R.id.ll_sender);
                timeLayout = (LinearLayout) itemView.findViewById(R.id.ll_time);
                senderPhotoProgress = (ProgressBar) itemView.findViewById(R.id.pb_sender_photo);
                senderPhoto = (CircleImageView) itemView.findViewById(R.id.iv_sender_photo);
                senderNameText = (TextView) itemView.findViewById(R.id.tv_sender_name);
                inquiryText = (TextView) itemView.findViewById(R.id.tv_inquiry);
                inquiryDatetimeText = (TextView) itemView.findViewById(R.id.tv_inquiry_datetime);
                TextView inquiryDateTimeLabelText = (TextView) itemView.findViewById(R.id.tv_inquiry_datetime2);
                replyText = (TextView) itemView.findViewById(R.id.tv_reply);
            }
        }
    }

}
