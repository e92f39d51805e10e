/*
 * Shows one announcement fetched from a web service and lets its sender edit or delete it.
 * onCreate reads the session user and the arguments and registers a refresh broadcast.
 * onCreateView binds the views and starts LoadAnnouncementTask: its background step fills shared
 * fields and lists from the JSON reply, and its UI step draws the status, recipients, last update
 * and an attachment strip. Tapping an attachment opens an image or video in a viewer activity, a
 * link in an external app, or any other file through DownloadManager after a storage-permission
 * flow. The pending* fields carry the clicked file across the asynchronous permission and settings
 * callbacks, and deletion runs through a confirmation dialog and DeleteAnnouncementTask.
 */
package app.visitor;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.model.announcement.AnnouncementFilters;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.activity.ViewImageVideoActivity;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are shared state between the AsyncTasks and the UI: the background step writes them,
 * and onPostExecute, the dialogs and the edit hand-off read them later.
 */
public class AnnouncementDetailFragment extends Fragment {
    /**
     * Set from the arguments in onCreate. It stays null when there are no arguments, and both
     * tasks send it as-is as iAnnouncementId.
     */
    private String announcementId = null;

    /**
     * Created in onCreate and reused for every load. LoadAnnouncementTask.onPreExecute shows it
     * and onPostExecute dismisses it, so onCreate must run before the first load.
     */
    ProgressDialog loadingDialog;
    ProgressDialog downloadDialog;
    /**
     * Shared by the four custom dialogs. Each show method overwrites it, and their button
     * listeners dismiss whatever it holds at click time.
     */
    private AlertDialog dialog;
    /**
     * Holds one boolean keyed by the WRITE_EXTERNAL_STORAGE permission name. It is set once a
     * storage request path has run while the permission was missing.
     */
    private SharedPreferences permissionPrefs;
    private RecyclerView.Adapter attachmentAdapter;
    /**
     * Action names sent as sAction. loadAnnouncement sends the first, and deleteAnnouncement sends
     * the second together with sStatusType DELETE.
     */
    private String announcementAction = "getAnnouncement3";
    private String updateStatusAction = "updtAnnouncementStatus2";
    /**
     * One request object and one reply slot shared by both AsyncTasks. Each doInBackground writes
     * into them, and its onPostExecute reads requestSuccess.
     */
    MultipartParams requestParams = new MultipartParams();
    HashMap<String, Object> response;
    Boolean requestSuccess;
    JSONArray announcementData;
    SessionManager userSession;
    private String token = "";
    private String userId = "";
    private String userType = "";

    private TextView hostNameText;
    private TextView subjectText;
    private TextView messageText;
    private TextView statusText;
    private TextView recipientText;
    private TextView residentText;
    private TextView lastUpdateLabel;
    private TextView lastUpdateText;
    private TextView attachmentLabel;

    private ImageButton backButton;
    private ImageButton moreButton;
    private RecyclerView attachmentList;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Raw announcement values as the service returns them. The edit hand-off passes them on
     * unchanged; title and content are decoded only for display.
     */
    private String title;
    private String content;
    private String postNow;
    private String postTime;
    private String status;
    private String shareRent;
    private String shareManagement;
    private String shareResidentOwner;
    private String shareResident;
    private String shareCommittee;
    private String shareSecurity;
    private String readStatus;
    private String createdTime;
    private String senderId, senderName, senderGender, senderPhoto;
    /**
     * Filled in onPostExecute, starting with the admins label, then joined into the recipient
     * text.
     */
    private ArrayList<String> adminRoles = new ArrayList< >();
    /**
     * Each map holds attachmentId, attachmentType, attachmentName and attachmentFile.
     * AttachmentAdapter keeps this same list object, and the refresh receiver clears it before
     * reloading.
     */
    ArrayList<HashMap<String, String>> attachments = new ArrayList<HashMap<String, String>>();
    /**
     * Each map holds blockStreetId, blockStreetType and blockStreetName. levelsByBlock maps a
     * blockStreetId to its level maps (levelId, level), only for entries whose LEVEL was not null.
     */
    ArrayList<HashMap<String, String>> blockStreets = new ArrayList<HashMap<String, String>>();
    HashMap<String, ArrayList<HashMap<String, Object>>> levelsByBlock = new HashMap<>();
    private String modifiedTime = "";
    /**
     * The raw JSON text of the RESIDENT and ATTACHMENT arrays. An empty attachmentJson hides the
     * attachment label, and both strings are passed to the edit screen.
     */
    private String residentJson = "";
    private String attachmentJson = "";
    /**
     * The caller name from the arguments. The value NotificationDialogActivity makes the back
     * button go through the activity instead of popping the back stack.
     */
    private String fragmentFrom ="";

    private BroadcastReceiver refreshReceiver;
    private Handler handler = new Handler();
    private Runnable refreshTask = null;

    /**
     * The last clicked downloadable attachment. The permission result and the return from settings
     * carry no file, so they read it from here.
     */
    private String pendingFile="";
    private String pendingType="";
    private String pendingName="";
    public AnnouncementDetailFragment() {

    }

    /**
     * Shows a yes/cancel dialog that cannot be cancelled. Only the yes button starts
     * deleteAnnouncement, and it dismisses the dialog first.
     */
    private void showDeleteConfirmDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(dialogView);
        alertDialog.setCancelable(false);

        LinearLayout layRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button btnNegative = (Button) dialogView.findViewById(R.id.btn_negative);
        Button btnPositive = (Button) dialogView.findViewById(R.id.btn_positive);
        TextView textViewMsg = (TextView) dialogView.findViewById(R.id.tv_msg);

        // The text lookups are wrapped so that a failure only logs, and the dialog still shows
        // with the layout's defaults.
        try {
            btnPositive.setText(getResources().getString(R.string.txt_action_yes));
            btnNegative.setText(getResources().getString(R.string.txt_action_cancel));
            textViewMsg.setText(getResources().getString(R.string.txt_delete_announcement_msg2));

        } catch (Exception e) {
            Log.e("ViewAnnouncementFragment", "" + e.getMessage());
        }

        dialog = alertDialog.create();
        // The transparent window lets the inflated layout's own background show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();


        // Activate button listeners
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                deleteAnnouncement();
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows a single-button alert when no installed app can open a LINK attachment.
     */
    private void showFileErrorDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(dialogView);
        alertDialog.setCancelable(false);

        LinearLayout layRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView imgIcon = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button btnOkay = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView textViewMsg = (TextView) dialogView.findViewById(R.id.tv_msg);

        try {

            imgIcon.setImageResource(R.drawable.icon_alert);
            textViewMsg.setText(getResources().getString(R.string.txt_file_failed_open_msg));

        } catch (Exception e) {
            Log.e("ViewAnnouncementFragment", "" + e.getMessage());
        }

        dialog = alertDialog.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();


        // Activate button listeners
        btnOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

            }
        });
    }

    /**
     * Opens the cancelable menu behind the toolbar icon. After a successful load, that icon stays
     * visible only to a non-resident user who is also the sender.
     */
    private void showMoreOptionsDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_announcement_more_options, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(dialogView);
        alertDialog.setCancelable(true);

        Button btnEdit = (Button) dialogView.findViewById(R.id.btn_edit);
        Button btnDelete = (Button) dialogView.findViewById(R.id.btn_delete);
        LinearLayout layRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        dialog = alertDialog.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();


        // Activate button listeners
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every value the edit screen needs is passed as a string argument, including the
                // raw RESIDENT and ATTACHMENT JSON, so it can prefill without a new request.
                dialog.dismiss();
                Fragment fragment = null;
                fragment = new AddAnnouncementFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "ViewAnnouncementFragment");
                args.putString("action_type", "Edit");
                args.putString("announcementId", announcementId);
                args.putString("title", title);
                args.putString("content", content);
                args.putString("postNow", postNow);
                args.putString("postTime", postTime);
                args.putString("shareRent", shareRent);
                args.putString("status", status);
                args.putString("shareManagement", shareManagement);
                args.putString("shareResidentOwner", shareResidentOwner);
                args.putString("shareResident", shareResident);
                args.putString("shareCommittee", shareCommittee);
                args.putString("shareSecurity", shareSecurity);
                args.putString("RESIDENT", residentJson);
                args.putString("ATTACHMENT", attachmentJson);
                fragment.setArguments(args);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Hiding instead of replacing keeps this instance and its loaded fields alive. The
                // back stack entry brings it back when the edit screen is popped.
                transaction.hide(AnnouncementDetailFragment.this);
                transaction.add(R.id.frame_container, fragment);
                transaction.addToBackStack("ViewAnnouncementFragment");
                transaction.commit();
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissed first; showDeleteConfirmDialog then puts the confirmation dialog in
                // the shared dialog field.
                dialog.dismiss();
                showDeleteConfirmDialog();
            }
        });
    }

    /**
     * Lists the targeted blocks or streets, one row per blockStreets entry. It opens when the user
     * taps the resident text.
     */
    private void showResidentsDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_selected_residents, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(dialogView);
        alertDialog.setCancelable(false);

        LinearLayout layRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        LinearLayout layBlockStreetParent = (LinearLayout) dialogView.findViewById(R.id.ll_block_street_parent);
        Button btnOkay = (Button) dialogView.findViewById(R.id.btn_ok);

        try {
            layBlockStreetParent.removeAllViews();
            for (int i = 0 ; i < blockStreets.size(); i++) {
                addBlockStreetRow(i, layBlockStreetParent);
            }

        } catch (Exception e) {
            Log.e("ViewAnnouncementFragment", "" + e.getMessage());
        }

        dialog = alertDialog.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();


        // Activate button listeners
        btnOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

            }
        });
    }

    /**
     * Runs after onCreate, so userType, token and announcementId are already set when bindViews
     * and the first load use them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_view_announcement,
                container, false);

        bindViews(rootView);
        // setupListeners starts the first load, so bindViews must run before it: the task's
        // onPostExecute writes into the views bound there.
        setupListeners();

        return rootView;
    }

    public void bindViews(View view) {

        hostNameText = (TextView) view.findViewById(R.id.tv_host_name);
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        moreButton = (ImageButton) view.findViewById(R.id.toolbar_icon);
        subjectText = (TextView) view.findViewById(R.id.tv_subject);
        messageText = (TextView) view.findViewById(R.id.tv_message);
        statusText = (TextView) view.findViewById(R.id.tv_status);
        recipientText = (TextView) view.findViewById(R.id.tv_recipient);
        residentText = (TextView) view.findViewById(R.id.tv_resident);
        lastUpdateLabel = (TextView) view.findViewById(R.id.txt_last_update);
        lastUpdateText = (TextView) view.findViewById(R.id.tv_last_update);
        attachmentList = (RecyclerView) view.findViewById(R.id.rv_attachment);
        attachmentLabel = (TextView) view.findViewById(R.id.txt_attachment);

        attachmentList.setHasFixedSize(true);
        // The attachments scroll in one horizontal row.
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        attachmentList.setLayoutManager(layoutManager);

        hostNameText.setText(getResources().getString(R.string.txt_announcement));
        // userType must already be set, which happens in onCreate(). Otherwise this check sees the ""
        // default and shows the button.
        if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
            moreButton.setVisibility(View.INVISIBLE);
        } else {
            moreButton.setBackgroundResource(R.drawable.icn_dot_black_horizontal);
            moreButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Starts the load before attaching the listeners. The task posts its result back to the main
     * thread, so every listener is in place before onPostExecute can run.
     */
    public void setupListeners() {
        loadAnnouncement();
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragmentFrom.equalsIgnoreCase("NotificationDialogActivity")) {
                    getActivity().onBackPressed();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }

            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreOptionsDialog();

            }
        });

        residentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResidentsDialog();

            }
        });
    }

    /**
     * Every fetch goes through here, both the first one and each refresh broadcast. With no
     * network, or when CommonUtilities.isDeviceCheckPassed fails, it dismisses the shared
     * CommonUtilities progress dialog and shows a message instead of starting the task.
     */
    public void loadAnnouncement() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new LoadAnnouncementTask(announcementAction, token, announcementId).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String networkStatus = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), networkStatus, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String networkStatus = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), networkStatus, false);
        }
    }

    /**
     * Fetches the announcement with a GET request type. doInBackground fills the fragment's fields
     * and lists off the main thread, and onPostExecute draws them on it.
     */
    private class LoadAnnouncementTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;
        private final String announcementId;

        LoadAnnouncementTask(String action, String token,  String announcementId) {
            this.action = action;
            this.token = token;
            this.announcementId = announcementId;

        }


        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iAnnouncementId", announcementId);
            requestParams.putString("sRequestType", "GET");

            response = apiClient.send(requestParams);
            // Boolean.parseBoolean gives true only for the text true, in any case, so a value such
            // as 1 or yes counts as failure.
            requestSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            // Only a successful reply is parsed. On failure the fields keep their earlier values,
            // and onPostExecute skips drawing.
            if (requestSuccess == true) {
                try {
                    if (action == announcementAction) {
                        announcementData = new JSONArray(response.get("data").toString());

                        // When there are several entries, each one overwrites the scalar fields,
                        // so the last entry's values are shown. Resident and attachment rows from
                        // every entry are appended.
                        for (int i = 0; i < announcementData.length(); i++) {
                            JSONObject obj = announcementData.getJSONObject(i);
                            senderId = obj.getString("senderId");
                            senderName = obj.getString("senderName");
                            senderGender = obj.getString("senderGender");
                            senderPhoto = obj.getString("senderPhoto");
                            title = obj.getString("title");
                            content = obj.getString("content");
                            readStatus = obj.getString("read");
                            postNow = obj.getString("postNow");
                            postTime = obj.getString("postTime");
                            shareRent = obj.getString("shareRent");
                            status = obj.getString("status");
                            shareManagement = obj.getString("shareManagement");
                            shareResidentOwner = obj.getString("shareResidentOwner");
                            shareResident = obj.getString("shareResident");
                            shareCommittee = obj.getString("shareCommittee");
                            shareSecurity = obj.getString("shareSecurity");
                            createdTime = obj.getString("createdTime");
                            modifiedTime = obj.getString("modifiedTime");
                            // org.json's getString turns a JSON null into the text null, so
                            // absence is tested as a string. Any other value is parsed again as an
                            // array from its text.
                            if (!obj.getString("RESIDENT").equalsIgnoreCase("null")) {
                                residentJson = obj.getString("RESIDENT");
                                JSONArray jsonArrResidents = new JSONArray(residentJson);
                                for (int j = 0; j < jsonArrResidents.length(); j++) {
                                    JSONObject residentObj = jsonArrResidents.getJSONObject(j);
                                    String blockStreetId = residentObj.getString("id");
                                    String blockStreetType = residentObj.getString("type");
                                    String blockStreetName = residentObj.getString("name");
                                    ArrayList<HashMap<String, Object>> levelArrayList = new ArrayList<>();


                                    // Levels are recorded only for entries whose LEVEL is not
                                    // null. addBlockStreetRow then treats a block with no key in
                                    // levelsByBlock as having no levels.
                                    if (!residentObj.getString("LEVEL").equalsIgnoreCase("null")) {
                                        String jsonLevelStr = residentObj.getString("LEVEL");
                                        JSONArray jsonArrLevels = new JSONArray(jsonLevelStr);
                                        for (int k = 0; k < jsonArrLevels.length(); k++) {
                                            JSONObject levelObj = jsonArrLevels.getJSONObject(k);
                                            String levelId = levelObj.getString("levelId");
                                            String level = levelObj.getString("level");

                                            HashMap<String, Object> levelMap = new HashMap<String, Object>();
                                            levelMap.put("levelId", levelId);
                                            levelMap.put("level", level);
                                            levelArrayList.add(levelMap);
                                        }
                                        levelsByBlock.put(blockStreetId, levelArrayList);
                                    }

                                    HashMap<String, String> blockStreetMap = new HashMap<String, String>();

                                    blockStreetMap.put("blockStreetId", blockStreetId);
                                    blockStreetMap.put("blockStreetType", blockStreetType);
                                    blockStreetMap.put("blockStreetName", blockStreetName);
                                    blockStreets.add(blockStreetMap);
                                }
                            }
                            // Each attachment becomes a map with the four fields the adapter
                            // reads. A JSONException anywhere stops parsing and keeps whatever was
                            // added so far.
                            if (!obj.getString("ATTACHMENT").equalsIgnoreCase("null")) {
                                attachmentJson = obj.getString("ATTACHMENT");
                                JSONArray jsonArrAttachment = new JSONArray(attachmentJson);
                                for (int k = 0; k < jsonArrAttachment.length(); k++) {
                                    JSONObject attachmentObj = jsonArrAttachment.getJSONObject(k);
                                    String attachmentId = attachmentObj.getString("attachmentId");
                                    String attachmentType = attachmentObj.getString("attachmentType");
                                    String attachmentName = attachmentObj.getString("attachmentName");
                                    String attachmentFile = attachmentObj.getString("attachmentFile");
                                    HashMap<String, String> attachmentMap = new HashMap<String, String>();

                                    attachmentMap.put("attachmentId", attachmentId);
                                    attachmentMap.put("attachmentType", attachmentType);
                                    attachmentMap.put("attachmentName", attachmentName);
                                    attachmentMap.put("attachmentFile", attachmentFile);
                                    attachments.add(attachmentMap);
                                }
                            }

                        }

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("ViewAnnouncementFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("ViewAnnouncementFragment", "Couldn't get any data from the url");
            }

            return null;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog.setCancelable(false);
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            loadingDialog.show();
            // Called after show(), because the dialog's own onCreate, run by the first show(),
            // installs the default layout and would replace a view set earlier.
            loadingDialog.setContentView(R.layout.loading_indicator_view);
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            loadingDialog.dismiss();

            // The views are touched only while isAdded() holds, because the request can finish after the
            // view is gone.
            if (isAdded()) {
                if (requestSuccess) {
                    // bindViews already hid the menu for resident users. Here it is also hidden
                    // for anyone who is not the sender, so only a non-resident sender keeps it.
                    if (!userId.equals(senderId)) {
                        moreButton.setVisibility(View.INVISIBLE);
                    }
                    subjectText.setText(CommonUtilities.decryptString(title));
                    messageText.setText(CommonUtilities.decryptString(content));

                    // Status A means posted: an immediate post (postNow Y) shows createdTime, and
                    // any other post shows postTime, both in black. Any other status shows the
                    // scheduled message in orange with postTime. In each case the resource text's
                    // [date, time] placeholder is replaced, so status P with postNow N shows the
                    // scheduled message carrying postTime.
                    int statusColor;
                    String statusMessage;
                    if (status.equalsIgnoreCase("A")) {
                        if (postNow.equalsIgnoreCase("Y")) {
                            statusColor = getResources().getColor(R.color.black);
                            statusMessage = getResources().getString(R.string.txt_posted_on_msg).replace("[date, time]", createdTime);

                        } else {
                            statusColor = getResources().getColor(R.color.black);
                            statusMessage = getResources().getString(R.string.txt_posted_on_msg).replace("[date, time]", postTime);
                        }
                    } else {
                        statusColor = Color.parseColor("#FF9900");
                        statusMessage = getResources().getString(R.string.txt_scheduled_to_post_on_msg).replace("[date, time]", postTime);
                    }

                    statusText.setTextColor(statusColor);
                    statusText.setText(statusMessage);

                    // Roles are joined with ", ". After the last role a separator is added only
                    // when unit owners are targeted: ", " if residents are too, " & " otherwise,
                    // so residentText reads as the end of the list. Example: committee Y, security
                    // N, owners Y, residents N gives the admins label, ", ", the committee label,
                    // then " & ".
                    adminRoles.add(getResources().getString(R.string.txt_admins));
                    if (shareCommittee.equalsIgnoreCase("Y")) {
                        adminRoles.add(getResources().getString(R.string.txt_committee));
                    }
                    if (shareSecurity.equalsIgnoreCase("Y")) {
                        adminRoles.add(getResources().getString(R.string.txt_guards));
                    }

                    String shareRecipient = "";

                    if (adminRoles.size() > 0) {
                        for (int i = 0; i < adminRoles.size(); i++) {
                            shareRecipient = shareRecipient + adminRoles.get(i);
                            if (i != adminRoles.size() - 1) {
                                shareRecipient = shareRecipient + ", ";
                            } else {
                                if (shareResidentOwner.equalsIgnoreCase("Y")) {
                                    if (shareResident.equalsIgnoreCase("Y")) {
                                        shareRecipient = shareRecipient + ", ";
                                    } else {
                                        shareRecipient = shareRecipient + " & ";
                                    }
                                }
                            }
                        }
                    }
                    recipientText.setText(shareRecipient);

                    // residentText is shown only when unit owners are targeted, and tapping it
                    // opens the block and street list.
                    if (shareResidentOwner.equalsIgnoreCase("Y")) {
                        if (shareResident.equalsIgnoreCase("Y")) {
                            residentText.setText(getResources().getString(R.string.txt_unit_owner_residents));
                        } else {
                            residentText.setText(getResources().getString(R.string.txt_only_unit_owners));
                        }
                        residentText.setVisibility(View.VISIBLE);
                    }

                    // The last-update line shows only when modifiedTime differs from createdTime.
                    // STAFF and ADMIN users also see the sender's name in front of the relative
                    // time from getRelativeDateTimeLong.
                    if (!createdTime.equalsIgnoreCase(modifiedTime)) {
                        lastUpdateLabel.setVisibility(View.VISIBLE);
                        lastUpdateText.setVisibility(View.VISIBLE);

                        String modifiedBy = "";


                        if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("ADMIN")) {
                            modifiedBy = senderName + ", ";
                        }

                        lastUpdateText.setText(modifiedBy + CommonUtilities.getRelativeDateTimeLong(getContext(), modifiedTime));
                    }

                    // attachmentJson stays empty when no entry had a non-null ATTACHMENT, and then
                    // the label is hidden. Otherwise a new adapter wraps the shared attachments
                    // list.
                    if (!attachmentJson.equals("")) {
                        attachmentAdapter = new AttachmentAdapter(attachments);
                        attachmentAdapter.notifyDataSetChanged();
                        attachmentList.setAdapter(attachmentAdapter);

                        attachmentLabel.setVisibility(View.VISIBLE);
                    } else {
                        attachmentLabel.setVisibility(View.GONE);
                    }


                }
            }

        }


    }

    /**
     * Inflates one row for blockStreets at position and appends it to the given layout. A BLOCK
     * with recorded levels shows its name in upper case and its levels joined by commas without
     * spaces, so levels 3 and 12 give 3,12. A block with no levelsByBlock entry, and every
     * non-BLOCK type, shows the name as given.
     */
    private void addBlockStreetRow(int position, LinearLayout linearLayout) {
        View addView = LayoutInflater.from(getContext()).inflate(R.layout.list_single_selected_residents, null);

        TextView txtViewBlockStreet = (TextView) addView.findViewById(R.id.tv_block_street);
        TextView txtViewLevel = (TextView) addView.findViewById(R.id.tv_level);


        String blockStreetId = blockStreets.get(position).get("blockStreetId");
        String blockStreetType = blockStreets.get(position).get("blockStreetType");
        String blockStreetName = blockStreets.get(position).get("blockStreetName");

        if (blockStreetType.equalsIgnoreCase("BLOCK")) {
            if (levelsByBlock.containsKey(blockStreetId)) {
                int levelIndex = levelsByBlock.get(blockStreetId).size();
                if (levelIndex > 0) {
                    String levelArr = "";
                    for (int i = 0; i < levelIndex; i++) {
                        levelArr = levelArr + levelsByBlock.get(blockStreetId).get(i).get("level");
                        if (i != levelIndex - 1) {
                            levelArr = levelArr + ",";
                        }
                    }
                    txtViewLevel.setText(levelArr);
                    txtViewLevel.setVisibility(View.VISIBLE);
                    txtViewBlockStreet.setText(blockStreetName.toUpperCase());
                }
            } else {
                txtViewBlockStreet.setText(blockStreetName);
            }
        } else {
            txtViewBlockStreet.setText(blockStreetName);
        }

        linearLayout.addView(addView);
    }

    /**
     * Drives the read-only attachment strip: each item gets an icon chosen by file type, a name,
     * and a click handler that routes by the same type.
     */
    public class AttachmentAdapter  extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {

        private ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
        public AttachmentAdapter(ArrayList<HashMap<String, String>> attachments) {
            // Keeps the caller's list object rather than a copy, so changes made to the fragment's
            // attachments list show up here.
            this.items = attachments;
        }



        @Override
        public void onBindViewHolder(AttachmentViewHolder viewHolder, int i) {
            final int position = i;


            // Type matching for icons ignores case, and any unlisted type gets the generic icon.
            final String attachmentType = items.get(position).get("attachmentType");
            final String attachmentName = items.get(position).get("attachmentName");
            if (attachmentType.equalsIgnoreCase("doc") || attachmentType.equalsIgnoreCase("docx")) {
                viewHolder.iconImage.setImageResource(R.drawable.resources_doc);
            } else if (attachmentType.equalsIgnoreCase("xls") || attachmentType.equalsIgnoreCase("xlsx")) {
                viewHolder.iconImage.setImageResource(R.drawable.resources_excel);
            } else if (attachmentType.equalsIgnoreCase("ppt") || attachmentType.equalsIgnoreCase("pptx")) {
                viewHolder.iconImage.setImageResource(R.drawable.resources_ppt);
            } else if (attachmentType.equalsIgnoreCase("pdf")) {
                viewHolder.iconImage.setImageResource(R.drawable.resources_pdf);
            } else if (attachmentType.equalsIgnoreCase("txt")) {
                viewHolder.iconImage.setImageResource(R.drawable.resources_txt);
            } else if (attachmentType.equalsIgnoreCase("png") || attachmentType.equalsIgnoreCase("pneg")) {
                viewHolder.iconImage.setImageResource(R.drawable.resources_image);
            } else if (attachmentType.equalsIgnoreCase("jpg") || attachmentType.equalsIgnoreCase("jpeg")) {
                viewHolder.iconImage.setImageResource(R.drawable.resources_image);
            } else if (attachmentType.equalsIgnoreCase("avi")) {
                viewHolder.iconImage.setImageResource(R.drawable.resources_video);
            } else if (attachmentType.equalsIgnoreCase("flv")) {
                viewHolder.iconImage.setImageResource(R.drawable.resources_video);
            } else if (attachmentType.equalsIgnoreCase("wmv")) {
                viewHolder.iconImage.setImageResource(R.drawable.resources_video);
            } else if (attachmentType.equalsIgnoreCase("mov")) {
                viewHolder.iconImage.setImageResource(R.drawable.resources_video);
            } else if (attachmentType.equalsIgnoreCase("mp4")) {
                viewHolder.iconImage.setImageResource(R.drawable.resources_video);
            } else {
                viewHolder.iconImage.setImageResource(R.drawable.resources_other);
            }

            // The item layout has a remove icon, which this screen hides.
            viewHolder.removeButton.setVisibility(View.GONE);
            viewHolder.nameText.setText(attachmentName);

            final String attachmentFile = items.get(position).get("attachmentFile");

            viewHolder.containerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Office documents, PDF and text go to the storage-permission download path.
                    // png, jpg and jpeg open in the viewer as image, and the five video types as
                    // video. LINK, matched with case, goes to an external app, and any other type
                    // is downloaded like a document.
                    if (attachmentType.equalsIgnoreCase("doc") || attachmentType.equalsIgnoreCase("docx") ||
                            attachmentType.equalsIgnoreCase("xls") || attachmentType.equalsIgnoreCase("xlsx") ||
                            attachmentType.equalsIgnoreCase("ppt") || attachmentType.equalsIgnoreCase("pptx") ||
                            attachmentType.equalsIgnoreCase("pdf") || attachmentType.equalsIgnoreCase("txt")) {

                        // The pending fields are written after this call. That is enough, because
                        // the permission and settings results arrive in later callbacks, and an
                        // immediate download uses the arguments directly.
                        checkStoragePermissionAndDownload(attachmentFile, attachmentType, attachmentName);
                        pendingFile = attachmentFile;
                        pendingType = attachmentType;
                        pendingName = attachmentName;

                    }  else if (attachmentType.equalsIgnoreCase("png") || attachmentType.equalsIgnoreCase("jpg") ||
                            attachmentType.equalsIgnoreCase("jpeg")) {
                        openMediaActivity(attachmentFile, attachmentType, attachmentName, "image");

                    } else if (attachmentType.equalsIgnoreCase("avi") || attachmentType.equalsIgnoreCase("flv") ||
                            attachmentType.equalsIgnoreCase("wmv") || attachmentType.equalsIgnoreCase("mov") ||
                            attachmentType.equalsIgnoreCase("mp4")) {
                        openMediaActivity(attachmentFile, attachmentType, attachmentName, "video");

                    } else if (attachmentType.equals("LINK")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(attachmentFile));
                        try {
                            // ActivityNotFoundException means no app handles the URL; the error
                            // dialog is shown in place of a crash.
                            startActivity(intent);

                        } catch (ActivityNotFoundException e) {
                            showFileErrorDialog();
                            Log.e("ERROR", "Error -> " + e.getMessage());
                        }
                    } else {
                        checkStoragePermissionAndDownload(attachmentFile, attachmentType, attachmentName);
                        pendingFile = attachmentFile;
                        pendingType = attachmentType;
                        pendingName = attachmentName;
                    }
                }
            });
        }


        @Override
        public AttachmentAdapter.AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            //Inflate the layout, initialize the View Holder

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_attachment, parent, false);
            AttachmentAdapter.AttachmentViewHolder holder = new AttachmentAdapter.AttachmentViewHolder(v);
            return holder;

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Looks up the item's four views once, so onBindViewHolder only fills them.
         */
        public class AttachmentViewHolder extends RecyclerView.ViewHolder {

            public ImageView iconImage;
            public ImageView removeButton;
            public TextView nameText;
            public RelativeLayout containerLayout;

            public AttachmentViewHolder(View itemView) {
                super(itemView);


                iconImage = (ImageView) itemView.findViewById(R.id.img_photo);
                removeButton = (ImageView) itemView.findViewById(R.id.img_remove);
                nameText = (TextView) itemView.findViewById(R.id.tv_attach_name);
                containerLayout = (RelativeLayout) itemView.findViewById(R.id.innerContainer);

            }

        }


    }

    /**
     * Sets up what the later steps read: the loading dialog the first task uses, the permission
     * preferences, the session user's token, id and type, the arguments, and the refresh receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingDialog = new ProgressDialog(getActivity());
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);
        userSession = new SessionManager(getActivity().getApplicationContext());
        userSession.initSession();

        // Retrieve stored user's info
        HashMap<String, String> user = userSession.getUserDetails();
        // The values come from getUserDetails under the keys token, userid and usertype. userType
        // must not be null, because bindViews calls equalsIgnoreCase on it.
        token = user.get("token");
        userId = user.get("userid");
        String companyId = user.get("companyid");
        userType = user.get("usertype");
        userType.equalsIgnoreCase("Owner");
        userType.equalsIgnoreCase("Staff");

        Bundle getBundle = getArguments();
        // Without arguments, announcementId stays null and fragmentFrom stays empty.
        if (getBundle != null) {
            announcementId = getBundle.getString("announcementId");
            fragmentFrom = getBundle.getString("FRAGMENT_FROM");
            Log.d("ViewAnnouncementFragment", "bundle: " + getBundle);
        }

        registerRefreshReceiver();

    }

    /**
     * Listens for the broadcasts matched by AnnouncementFilters.createFilter. Only the
     * get_announcement action triggers a reload.
     */
    private void registerRefreshReceiver()
    {
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("ViewAnnouncementFragment", "received: " + intent.getAction());
                if (intent.getAction().equals("com.ixririx.ioicommunity.announcement.get_announcement")) {
                    // Cleared because each load appends to the list; the adapter shares the same
                    // list, so it empties too.
                    attachments.clear();
                    loadAnnouncement();
                }
            }
        };

        // Registered in onCreate() and unregistered in onDestroy(). The two must stay paired, or the receiver
        // outlives this fragment or the unregister call fails.
        getActivity().registerReceiver(refreshReceiver, AnnouncementFilters.createFilter());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        handler.removeCallbacks(refreshTask);
        getActivity().unregisterReceiver(refreshReceiver);
    }

    /**
     * Sends the status change with sStatusType DELETE. On success it replaces the content frame
     * with AnnouncementNewFragment.
     */
    private class DeleteAnnouncementTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;
        private final String announcementId;
        private final String statusType;


        DeleteAnnouncementTask(String action, String token, String announcementId, String statusType) {
            this.action = action;
            this.token = token;
            this.announcementId = announcementId;
            this.statusType = statusType;
        }


        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iAnnouncementId", announcementId);
            requestParams.putString("sStatusType", statusType);
            requestParams.putString("sRequestType", "GET");

            response = apiClient.send(requestParams);
            requestSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (requestSuccess == false) {
                Log.e("ViewAnnouncementFragment", "Couldn't get any data from the url");
            }

            return null;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the shared CommonUtilities progress dialog, not loadingDialog. That is the one
            // the error paths of loadAnnouncement and deleteAnnouncement dismiss.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();

            // getActivity() is needed for the transaction, so it runs only while the fragment is
            // still added.
            if (isAdded()) {
                if (requestSuccess) {
                    Fragment fragment = null;
                    fragment = new AnnouncementNewFragment();
                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_FROM", "ViewAnnouncementFragment");
                    fragment.setArguments(args);
                    // This transaction adds no back stack entry, so pressing back does not undo
                    // the replacement.
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragment);
                    fragmentTransaction.commit();
                }

            }

        }
    }

    /**
     * Runs the same network and device checks as loadAnnouncement, then starts the delete task
     * with the stored token and id.
     */
    public void deleteAnnouncement() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new DeleteAnnouncementTask(updateStatusAction, token, announcementId, "DELETE").execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String networkStatus = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), networkStatus, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String networkStatus = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), networkStatus, false);
        }
    }

    /**
     * Queues fileUrl with DownloadManager into the public Downloads folder as title.fileType, so
     * Notice and pdf give Notice.pdf. A horizontal progress dialog shows the progress, fed by a
     * polling thread.
     */
    private void downloadFile(String fileUrl, String fileType, String title) {
        String rootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        String fileName = title + "." + fileType;
        File downloadedFile = new File(rootPath + File.separator + fileName);
        try {
            downloadDialog = new ProgressDialog(getActivity());
            downloadDialog.setTitle(getActivity().getResources().getString(R.string.txt_title_downloading));
            downloadDialog.setMessage(getActivity().getResources().getString(R.string.txt_document_downloading));
            downloadDialog.setIndeterminate(false);
            downloadDialog.setMax(100);
            // 1 is ProgressDialog.STYLE_HORIZONTAL, the bar style that setMax and setProgress
            // drive; a maximum of 100 makes progress a percentage.
            downloadDialog.setProgressStyle(1);
            downloadDialog.setCancelable(false);
            downloadDialog.show();
            downloadDialog.setProgress(0);
            // Polling runs on its own thread so the repeated cursor queries stay off the main
            // thread. Progress values are posted back with runOnUiThread.
            new Thread() {
                public void run() {
                    try {
                        boolean downloading = true;
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
                        DownloadManager downloadManager = (DownloadManager) getActivity().getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
                        // Only spaces are encoded, so a file named a b.pdf becomes a%20b.pdf;
                        // every other character goes to Uri.parse unchanged.
                        Uri downloadUri = Uri.parse(fileUrl.replace(" ", "%20"));
                        DownloadManager.Request request = new DownloadManager.Request(downloadUri);

                        // The download's title and its file name under Downloads are the same
                        // string. The system notification stays after the download completes.
                        request.setTitle(title + "." + fileType)
                                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title + "." + fileType)
                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                        long downloadId = downloadManager.enqueue(request);

                        // Poll the download until it has finished
                        while (downloading) {
                            DownloadManager.Query q = new DownloadManager.Query();
                            q.setFilterById(downloadId);
                            Cursor cursor = downloadManager.query(q);
                            cursor.moveToFirst();
                            int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL
                                    || downloadStatus == DownloadManager.STATUS_FAILED) {
                                downloading = false;

                                downloadDialog.dismiss();

                            }
                            // 100L makes the multiplication a long before dividing, so large files
                            // do not overflow int: 30,000,000 bytes times 100 is 3,000,000,000,
                            // past the int maximum. Halfway through, 512 of 1024 bytes gives 50.
                            final int progress = (int) ((bytes_downloaded * 100L) / bytes_total);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    downloadDialog.setProgress(progress);
                                }
                            });
                            cursor.close();
                        }

                    } catch (Exception e) {
                    }
                }
            }.start();
        } catch (Exception ex) {
            Log.e("ERROR", "Error -> " + ex.getMessage());
        }
    }


    /**
     * Starts ViewImageVideoActivity with the attachment's URL, type and name, plus a formatType of
     * image or video chosen by the adapter's click routing.
     */
    public void openMediaActivity(String attachmentFile, String attachmentType, String attachmentName, String formatType) {
        Intent docIntent = new Intent(getActivity(), ViewImageVideoActivity.class);
        docIntent.putExtra("attachmentFile", attachmentFile);
        docIntent.putExtra("attachmentType", attachmentType);
        docIntent.putExtra("attachmentName", attachmentName);
        docIntent.putExtra("formatType", formatType);
        getActivity().startActivity(docIntent);
    }

    /**
     * Downloads at once when WRITE_EXTERNAL_STORAGE is granted. Otherwise, if Android says a
     * rationale should be shown, an explanation dialog offers to request again. If the stored flag
     * says a request path ran before, a dialog sends the user to app settings with code 103. Else
     * the permission is requested directly with code 102.
     */
    public void checkStoragePermissionAndDownload(String attachmentFile, String attachmentType, String attachmentName) {
        int permissionStatus = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // Do not have the permission!
            // Request permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                // ALLOW requests the permission again with code 102, and DENY only shows a toast.
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Lakeside Hub storage and access information like photos on your phone and its SD card."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // user want to allow permission, display dialog
                        requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                102);

                    }
                });

                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });

                builder.show();

            } else if (permissionPrefs.getBoolean(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, false)) {
                //Previously Permission Request was cancelled with 'Don't Ask Again',
                // Redirect to Settings after showing Information about why you need the permission

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Lakeside Hub storage and access information like photos on your phone and its SD card." +
                        "<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        //Go to App Settings
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));

                        // Code 103 marks the return from settings, where onActivityResult checks
                        // the permission again.
                        startActivityForResult(intent, 103);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();

            } else {
                // user has not seen permission dialog
                // directly request for required permission
                // without explanation
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        102);
            }

            // Written after any of the three paths. The first call with the permission missing
            // therefore requests directly, and a later call where Android shows no rationale, such
            // as after a permanent denial, goes to the settings dialog.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            editor.commit();


        } else {
            // Have Storage Permission, launch Download action
            downloadFile(attachmentFile, attachmentType, attachmentName);

            CommonUtilities.isMenuOpen = true;
        }
    }

    /**
     * Handles only code 102. A grant downloads the pending attachment; a denial where a rationale
     * is still allowed offers the request again; otherwise a toast reports the failure.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 102) {
            // An empty grantResults, as when the request is interrupted, counts as not granted.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadFile(pendingFile, pendingType, pendingName);

            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(Typeface.SERIF, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage("This lets Lakeside Hub store and access information like photos on your phone and its SD card.");
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // user want to allow permission, display dialog
                        requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                102);

                    }
                });

                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });

                builder.show();
            } else {
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();

            }
        }
    }


    /**
     * After the settings screen returns, downloads the pending attachment only if the permission
     * is now granted. The result code from settings is not used.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 103) {
            int permissionStatus = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
                downloadFile(pendingFile, pendingType, pendingName);
            }
        }

    }

}
