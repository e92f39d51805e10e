/*
 * Shows the notices posted for one event, each with its attachments, and lets admins open a screen
 * to add a notice. onCreate reads the session user, maps the user type to a role, takes the event
 * id from the arguments and starts NoticeLoader. The loader's background step posts the request
 * and parses each notice into noticeList, keeping the raw attachment JSON in noticeAttachments.
 * Its UI step then inflates one row per notice through addNoticeView into noticeContainer, and
 * each row's parsed attachments go into attachmentsByNotice and are shown by an AttachmentAdapter.
 * Tapping an image or video opens a viewer; tapping anything else goes through the
 * storage-permission flow in downloadAttachment and is fetched by downloadFile through the system
 * DownloadManager, with the pending* fields carrying the tapped file across a permission prompt or
 * a trip to app settings.
 */
package app.visitor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.admin.booking.SendNoticeFragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.activity.ViewImageVideoViewPagerActivity;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.FileUtils;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventNoticeFragment extends Fragment{

    /**
     * Used as the log tag, and also as the FRAGMENT_FROM value and back stack name when
     * SendNoticeFragment is opened.
     */
    private static final String                                 TAG                 = EventNoticeFragment.class.getSimpleName();
    private View dividerView;
    private AlertDialog                                         dialog;
    private SessionManager                                      session;
    /**
     * Session token sent as sToken; it stays empty until onCreate reads the session.
     */
    private String                                              token               = "";
    private String                                              userType            = "";
    private AccountSettingManager                               localCache;
    private ImageButton                                         backButton,addButton;
    private LinearLayout                                        noticeContainer;
    /**
     * response, success and dataArray are written by NoticeLoader on its background thread and
     * read afterwards by onPostExecute on the UI thread.
     */
    HashMap<String,Object>                                      response;
    Boolean                                                     success;
    JSONArray                                                   dataArray;
    ProgressDialog loadingDialog,downloadDialog;
    /**
     * Shared loader used only to fetch notice photos synchronously inside doInBackground, off the
     * main thread.
     */
    com.nostra13.universalimageloader.core.ImageLoader                                                 imageLoader         = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    private RecyclerView.LayoutManager                                      layoutManager;
    private RecyclerView.Adapter                                    attachmentAdapter;
    MultipartParams request = new MultipartParams ();
    /**
     * One map per notice with keys noticeId, name, gender, photo (a Bitmap or null), message,
     * createdtime and attachment; loadNotices clears it before each load and doInBackground
     * refills it.
     */
    ArrayList<HashMap<String,Object>> noticeList = new ArrayList<HashMap<String,Object>>();
    /**
     * Notice id to raw attachment JSON text, or the literal "null" when the server sent an empty
     * string; the viewer activity receives this text unchanged.
     */
    HashMap<String,String> noticeAttachments = new HashMap<String,String>();
    /**
     * Notice id to the parsed attachment rows built in addNoticeView; every row's adapter reads
     * from this one shared map by its own key.
     */
    HashMap<String,ArrayList<HashMap<String,Object>>>              attachmentsByNotice = new HashMap<String,ArrayList<HashMap<String,Object>>>();
    /**
     * role becomes "ADMIN" for OWNER or STAFF and "RESIDENT" for RESIDENT or RESIDENTOWNER,
     * otherwise it stays empty; it is sent as sType and decides whether the add button shows.
     */
    private String fromRoot="",role="" ;
    /**
     * These row views hold only the most recently inflated notice row, because each addNoticeView
     * call overwrites them.
     */
    private TextView hostNameView,updaterView,updatedTimeView,updateDescView;
    private ImageView adminPhoto;
    private RecyclerView attachmentList;
    private SharedPreferences prefs;
    private Handler handler  = new Handler();
    private Runnable pendingRunnable = null;
    /**
     * The last document tapped; kept so onRequestPermissionsResult (code 102) and onActivityResult
     * (code 103) can start the same download once storage access is granted.
     */
    private String pendingFile="", pendingType="",pendingName="";
    /**
     * attachmentPath and attachments are filled only by the request code 1 branch of
     * onActivityResult.
     */
    private String attachmentPath = "";
    ArrayList<HashMap<String, String>> attachments      = new ArrayList<HashMap<String, String>>();
    /**
     * Starts true and is cleared in onCreate when the NEIGHBOUR_MANAGE_EVENT module permission is
     * not allowed.
     */
    private boolean canAddNotice = true;
    /**
     * Taken from the "EventId" argument; Bundle.getInt returns 0 when the key is missing.
     */
    private int eventId;



    /**
     * Takes pendingRunnable off the handler queue when the fragment is destroyed so nothing queued
     * on it runs afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(pendingRunnable);

    }

    /**
     * Starts NoticeLoader only when the network is available and the host answers; either failure
     * dismisses the shared loading indicator and shows a message instead.
     */
    public void loadNotices(){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if(CommonUtilities.isHostReachable()) {
                // Cleared first so a reload replaces the list rather than appending to it;
                // noticeAttachments and attachmentsByNotice are keyed by notice id, so entries
                // with the same id are overwritten.
                noticeList.clear();
                // The role goes to the server as the sType value, so ADMIN and RESIDENT users may
                // get different notice sets.
                new NoticeLoader("getEventNotices", token, eventId, role).execute();
                CommonUtilities.isLoggedInFlag = false;
            }else {
                CommonUtilities.dismissLoading();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessage(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissLoading();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessage(getActivity(), msg, false);
        }
    }

    /**
     * Must run after bindViews, since both buttons are looked up there.
     */
    public void setListeners() {
        backButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        } );
        addButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The arguments tell SendNoticeFragment which screen and root it came from and
                // which event the new notice belongs to.
                Fragment addReplyFragment = new SendNoticeFragment();

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", TAG);
                bundle.putString("FRAGMENT_FROM_ROOT", fromRoot);
                bundle.putInt("EventId", eventId);



                addReplyFragment.setArguments( bundle );

                // Adds the new screen on top and hides this one instead of replacing it, so this
                // view and its loaded list survive; addToBackStack(TAG) lets back reveal it again.
                androidx.fragment.app.FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.add( R.id.frame_container, addReplyFragment );
                ft.hide(EventNoticeFragment.this);
                ft.addToBackStack(TAG);
                ft.commit();
            }
        } );
    }


    /**
     * Inflates the listing layout, then binds views before attaching listeners, because the
     * listeners use the bound buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_notice_listing, container, false);
        bindViews(view);
        setListeners();
        return view;
    }
    /**
     * Reads role and canAddNotice, which onCreate has already set, since onCreate runs before
     * onCreateView.
     */
    public void bindViews(View view) {
        backButton = view.findViewById( R.id.img_navigate_back );
        addButton = view.findViewById( R.id.toolbar_icon );
        noticeContainer = view.findViewById(R.id.ll_parent_notice);

        hostNameView = view.findViewById(R.id.tv_host_name);
        hostNameView.setText(getResources().getString(R.string.txt_notice));




        // Add is shown only to ADMIN with canAddNotice still true. Both values come from onCreate().
        if (role.equalsIgnoreCase("ADMIN")){
            // The plus icon is assigned only for admins; non-admins get an invisible button that
            // still keeps its layout space.
            addButton.setBackground(getResources().getDrawable(R.drawable.icn_plus_black));
            if (canAddNotice){
                addButton.setVisibility(View.VISIBLE);
            } else {
                addButton.setVisibility(View.INVISIBLE);
            }
        }else{
            addButton.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Does all setup before the view exists, including starting the notice load, so onPostExecute
     * depends on onCreateView having bound noticeContainer by the time it runs on the UI thread.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        session = new SessionManager( getActivity().getApplicationContext() );
        session.init();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get( "token" );
        String userId = user.get( "userid" );
        String companyId = user.get( "companyid" );
        userType = user.get( "usertype" );




        // Comparison ignores case, so a user type of "staff" also maps to ADMIN; any other type
        // leaves role empty and the add button hidden.
        if(userType.equalsIgnoreCase( "OWNER" ) || userType.equalsIgnoreCase( "STAFF" )){
            role = "ADMIN";
        }else if(userType.equalsIgnoreCase( "RESIDENT" ) || userType.equalsIgnoreCase( "RESIDENTOWNER" )){
            role = "RESIDENT";
        }

        // Created here because NoticeLoader.onPreExecute shows it, and loadNotices runs at the end
        // of this method.
        loadingDialog  = new ProgressDialog( getActivity() );
        // remembers whether the storage permission was already requested
        prefs = getActivity().getSharedPreferences( "storage_permission", Context.MODE_PRIVATE );

        // Without arguments fromRoot keeps its empty default and eventId stays 0.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            String last = bundle.getString( "FRAGMENT_FROM" );
            this.fromRoot = bundle.getString( "FRAGMENT_FROM_ROOT" );
            this.eventId = bundle.getInt( "EventId" );
            Log.d( TAG, "bundle: " + bundle);
        }

        localCache = new AccountSettingManager( getActivity().getApplicationContext() );
        localCache.getSettingsSnapshot();

        // The permission map is consulted only when isFormatChecked is set and the map is
        // non-empty; in that case it must hold NEIGHBOUR_MANAGE_EVENT. Otherwise canAddNotice
        // stays true.
        if(CommonUtilities.isFormatChecked){
            if(!CommonUtilities.modulePermissions.isEmpty()) {
                if(!CommonUtilities.modulePermissions.get("NEIGHBOUR_MANAGE_EVENT").isAllowed()){
                    canAddNotice = false;
                }
            }
        }

        loadNotices();
    }





    /**
     * Builds one notice row from noticeList.get(i), fills the author, time and message, parses the
     * attachment JSON into an adapter, and appends the row to noticeContainer; islast hides the
     * divider under the final row.
     */
    public void addNoticeView(int i, boolean islast){
        LinearLayout adminRemarkLayout,updateTopLayout;


        View addEventNoticeView = LayoutInflater.from(getContext()).inflate(R.layout.list_report_admin_remark,null);

        adminRemarkLayout = addEventNoticeView.findViewById(R.id.ll_admin_remark);
        updateTopLayout = addEventNoticeView.findViewById(R.id.ll_update_top);

        adminPhoto = addEventNoticeView.findViewById(R.id.img_admin_photo);
        updaterView = addEventNoticeView.findViewById(R.id.tv_updater);
        updatedTimeView = addEventNoticeView.findViewById(R.id.tv_updated_datetime);
        updateDescView = addEventNoticeView.findViewById(R.id.tv_update_desc);
        attachmentList = addEventNoticeView.findViewById(R.id.rv_attachment);
        dividerView     = addEventNoticeView.findViewById(R.id.viewDrawerGroupView3);


        // Attachments scroll horizontally inside each notice row.
        attachmentList.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager(getActivity(),LinearLayoutManager.HORIZONTAL, false);
        attachmentList.setLayoutManager(layoutManager);

        String id = (String)noticeList.get(i).get("noticeId");
        String name = (String)noticeList.get(i).get("name");
        String gender = (String)noticeList.get(i).get("gender");
        Bitmap photo = (Bitmap)noticeList.get(i).get("photo");
        String message = (String)noticeList.get(i).get("message");
        String createdtime = (String)noticeList.get(i).get("createdtime");
        String attachmentStr = (String) noticeList.get(i).get("attachment");

        // Uses the Bitmap that doInBackground loaded; when no photo was loaded a placeholder
        // drawable is set, whichever gender branch is taken.
        if(photo!=null){
            try{
                adminPhoto.setImageBitmap(photo);
            }catch(Exception e){
                Log.e(TAG, "image loader Error :" + e.getMessage());
            }
        }else{
            if(gender.equalsIgnoreCase("M")){
                adminPhoto.setImageResource(R.drawable.icn_user_gray);
            }else if(gender.equalsIgnoreCase("F")){
                adminPhoto.setImageResource(R.drawable.icn_user_gray);
            }else{
                adminPhoto.setImageResource(R.drawable.icn_user_gray);
            }
        }

        updaterView.setText(name);
        // Rewrites the server time from the pattern dd-MMM-yyyy, hh:mm a to dd MMM yyyy, hh:mm a,
        // so only the dash separators become spaces.
        updatedTimeView.setText(CommonUtilities.convertDateFormat("dd-MMM-yyyy, hh:mm a","dd MMM yyyy, hh:mm a",createdtime));

        updateDescView.setText(CommonUtilities.formatMessage(message));


        // getString turns a JSON null into the text "null", which is skipped here; an empty string
        // reaches the parser, throws JSONException and is caught below, leaving that row with no
        // attachments.
        if(!attachmentStr.equalsIgnoreCase("null")){
            try {
                ArrayList<HashMap<String, Object>> attachlist = new ArrayList<HashMap<String, Object>>();

                JSONArray att = new JSONArray(attachmentStr);

                // An empty array sets no adapter, so the attachment list keeps the layout's own
                // visibility.
                if (att.length() > 0) {

                    for (int j = 0; j < att.length(); j++) {
                        JSONObject attObject = att.getJSONObject(j);

                        String attachment_id = attObject.getString("attachmentid");
                        String attachment_name = attObject.getString("attachmentname");
                        String attachment_type = attObject.getString("attachmenttype");
                        String attach = attObject.getString("attachment");

                        HashMap<String, Object> mapping = new HashMap<String, Object>();

                        mapping.put("attachmentid", attachment_id);
                        mapping.put("attachmentname", attachment_name);
                        mapping.put("attachmenttype", attachment_type);

                        // Extensions png, jpg and jpeg become image, and avi, flv, wmv, mov and
                        // mp4 become video, ignoring case; anything else, e.g. "PDF", becomes
                        // document. attachmentfile is stored only when the URL is neither "null"
                        // nor empty.
                        if (!attach.equals("null") && !attach.equals("")) {
                            if (attachment_type.equalsIgnoreCase("png") || attachment_type.equalsIgnoreCase("jpg") || attachment_type.equalsIgnoreCase("jpeg")) {
                                mapping.put("filetype", "image");
                                mapping.put("attachmentfile", attach);
                            } else if (attachment_type.equalsIgnoreCase("avi") || attachment_type.equalsIgnoreCase("flv") || attachment_type.equalsIgnoreCase("wmv") || attachment_type.equalsIgnoreCase("mov") || attachment_type.equalsIgnoreCase("mp4")) {
                                mapping.put("filetype", "video");
                                mapping.put("attachmentfile", attach);

                            } else {
                                mapping.put("filetype", "document");
                                mapping.put("attachmentfile", attach);

                            }
                        }

                        attachlist.add(mapping);
                    }
                    // Stored under the notice id so this row's adapter finds its own list in the
                    // shared map; a reload overwrites the list for the same id.
                    attachmentsByNotice.put(String.valueOf(id),attachlist);

                    // Each row gets its own adapter, all reading from the shared map by their own
                    // key.
                    attachmentAdapter = new AttachmentAdapter(String.valueOf(id), attachmentsByNotice);
                    attachmentAdapter.notifyDataSetChanged();
                    attachmentList.setVisibility(View.VISIBLE);
                    attachmentList.setAdapter(attachmentAdapter);


                }

            }catch (JSONException e){
                e.printStackTrace();
            }
        }


        if(islast){
            dividerView.setVisibility(View.GONE);
        }

        noticeContainer.addView(addEventNoticeView);
    }

    /**
     * Fetches the notices of one event in the background, with action, token, event id and type
     * copied in at construction; it writes the fragment's shared fields and leaves drawing to
     * onPostExecute.
     */
    public class NoticeLoader extends AsyncTask<Void, Void, Boolean> {

        private final String action,token,type;
        private final int eventId;


        WebServiceClient api = new WebServiceClient();


        NoticeLoader(String action, String token, int eventId, String type) {
            this.action = action;
            this.token = token;
            this.eventId = eventId;
            this.type = type;
        }

        @Override
        protected Boolean doInBackground(Void... voidParam) {


            // A fresh request per run replaces the fragment's request field, so no parameters from
            // an earlier load remain.
            request = new MultipartParams();

            request.putString("sAction", this.action);
            request.putString("sToken", this.token);
            request.putInt("iEventId", this.eventId);
            request.putString("sType", this.type);

            response = api.send(request);

            // Boolean.parseBoolean yields true only for the text "true", ignoring case; any other
            // value counts as failure and nothing is parsed.
            success = Boolean.parseBoolean(response.get("success").toString());


            if(success) {
                try {
                    dataArray = new JSONArray(response.get("data").toString());



                    // Each element must carry noticeId, name, gender, photo, message, createdtime
                    // and attachment; a missing key throws JSONException and ends the loop.
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject object = dataArray.getJSONObject(i);

                        String noticeId = object.getString("noticeId");
                        String name = object.getString("name");
                        String gender = object.getString("gender");
                        String photo =  object.getString("photo");
                        String message =  object.getString("message");
                        String createdtime = object.getString("createdtime");
                        Bitmap bitmap = null;
                        // Loading blocks, which is acceptable because this runs on the background
                        // thread; a photo of "null" or "" leaves the bitmap null and addNoticeView
                        // falls back to the placeholder.
                        if (!photo.equals("null") && !photo.equals("")){
                            bitmap = imageLoader.loadImageSync(photo);
                        }

                        String attachment = object.getString("attachment");
                        // An attachment of "" is stored as "null" here, while noticeList below
                        // keeps the original text.
                        if(!attachment.equalsIgnoreCase("")){
                            noticeAttachments.put(noticeId,attachment);
                        }else{
                            noticeAttachments.put(noticeId,"null");
                        }

                        HashMap<String,Object> noticelist_mapping = new HashMap<String,Object>();
                        noticelist_mapping.put("noticeId",noticeId);
                        noticelist_mapping.put("name",name);
                        noticelist_mapping.put("gender",gender);
                        noticelist_mapping.put("photo",bitmap);
                        noticelist_mapping.put("message",message);
                        noticelist_mapping.put("createdtime",createdtime);
                        noticelist_mapping.put("attachment",attachment);
                        noticeList.add(noticelist_mapping);

                    }
                } catch (JSONException e) {
                    Log.e(TAG, action + " Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    Log.e(TAG, "Webservice " + action + " returns null. Error: " + e);
                }
            }

            // Returns the same value onPostExecute reads through the success field.
            return success;
        }

        /**
         * Shows the blocking indicator on the UI thread before the request starts; setContentView
         * is called after show() so the custom layout replaces the content the dialog installs
         * when it is first shown.
         */
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            loadingDialog.setCancelable(false);
            loadingDialog.getWindow().setBackgroundDrawable( new ColorDrawable( 0x00000000));
            loadingDialog.show();
            loadingDialog.setContentView(R.layout.loading_indicator_view);
        }

        /**
         * Always dismisses the indicator, then redraws only while the fragment is still attached
         * and the request succeeded.
         */
        @Override
        protected void onPostExecute(Boolean result) {

            loadingDialog.dismiss();


            if(isAdded() && success){

                try{
                    // Clears old rows first so a reload does not show duplicates.
                    noticeContainer.removeAllViews();

                    Log.d(TAG, "eventnoticelist: " + noticeList);

                    if(noticeList.size()>0){


                        boolean isLast = false;
                        // isLast becomes true only at the final index; with 3 notices, indices 0
                        // and 1 pass false and index 2 passes true.
                        for(int i =0; i<noticeList.size();i++){
                            if(noticeList.size()-1 == i ){
                                isLast = true;
                            }
                            addNoticeView(i,isLast);
                        }
                    }
                }catch(Exception e){
                    Log.e(TAG, "1Error :" + e.getMessage());
                }
            }
        }

    }

    /**
     * Lists the attachments of one notice, holding its key and the shared map and looking the list
     * up on every call.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentHolder> {
        private HashMap<String,ArrayList<HashMap<String,Object>>>  attachmentsByNotice = new HashMap<String, ArrayList<HashMap<String, Object>>>();
        private String noticeKey;

        public AttachmentAdapter(String progressKey,HashMap<String,ArrayList<HashMap<String,Object>>>  itemList) {
            this.noticeKey = progressKey;
            this.attachmentsByNotice = itemList;
            Log.d(TAG, "attachlist: " + attachmentsByNotice.size()+ attachmentsByNotice);
        }


        /**
         * Relies on the key being present; addNoticeView stores the list before it creates the
         * adapter.
         */
        @Override
        public int getItemCount() {
            return attachmentsByNotice.get(noticeKey).size();
        }

        /**
         * The row layout is inflated against the parent but not attached, as RecyclerView
         * requires.
         */
        @Override
        public AttachmentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View photoview = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_attachment2, parent, false);
            return new AttachmentHolder(photoview);
        }

        /**
         * Picks an icon from the raw attachmenttype extension rather than the derived filetype,
         * and wires the tap action for that attachment.
         */
        @Override
        public void onBindViewHolder(AttachmentHolder holder, final int position) {

            final String fileType = (String)attachmentsByNotice.get(noticeKey).get(position).get("attachmenttype");
            final String fileName = (String)attachmentsByNotice.get(noticeKey).get(position).get("attachmentname");

            // Matching ignores case; an extension not listed here, e.g. "zip", gets the generic
            // resources_other icon.
            if (fileType.equalsIgnoreCase("doc") || fileType.equalsIgnoreCase("docx") ) {
                holder.typeIcon.setImageResource(R.drawable.resources_doc);
            }else if (fileType.equalsIgnoreCase("xls") || fileType.equalsIgnoreCase("xlsx")) {
                holder.typeIcon.setImageResource(R.drawable.resources_excel);
            }else if (fileType.equalsIgnoreCase("ppt") || fileType.equalsIgnoreCase("pptx")) {
                holder.typeIcon.setImageResource(R.drawable.resources_ppt);
            }else if (fileType.equalsIgnoreCase("pdf")) {
                holder.typeIcon.setImageResource(R.drawable.resources_pdf);
            }else if (fileType.equalsIgnoreCase("txt")) {
                holder.typeIcon.setImageResource(R.drawable.resources_txt);
            }else if (fileType.equalsIgnoreCase("png")) {
                holder.typeIcon.setImageResource(R.drawable.resources_image);
            }else if (fileType.equalsIgnoreCase("jpg") || fileType.equalsIgnoreCase("jpeg")) {
                holder.typeIcon.setImageResource(R.drawable.resources_image);
            }else if (fileType.equalsIgnoreCase("avi")) {
                holder.typeIcon.setImageResource(R.drawable.resources_video);
            }else if (fileType.equalsIgnoreCase("flv")) {
                holder.typeIcon.setImageResource(R.drawable.resources_video);
            }else if (fileType.equalsIgnoreCase("wmv")) {
                holder.typeIcon.setImageResource(R.drawable.resources_video);
            }else if (fileType.equalsIgnoreCase("mov")) {
                holder.typeIcon.setImageResource(R.drawable.resources_video);
            }else if (fileType.equalsIgnoreCase("mp4")) {
                holder.typeIcon.setImageResource(R.drawable.resources_video);
            }else {
                holder.typeIcon.setImageResource(R.drawable.resources_other);
            }

            // The remove icon is hidden because this list is read-only.
            holder.removeIcon.setVisibility(View.GONE);

            holder.nameView.setText(fileName);


            // Null for attachments whose URL was "null" or empty when addNoticeView parsed them.
            final String fileUrl = (String) attachmentsByNotice.get(noticeKey).get(position).get("attachmentfile");
            holder.itemContainer.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Office, pdf and txt files are downloaded, images and videos open in the
                    // viewer, and every other extension is downloaded as well. The pending fields
                    // are set after downloadAttachment returns; this still works because the
                    // permission result and settings return arrive later through callbacks.
                    if (fileType.equalsIgnoreCase("doc") || fileType.equalsIgnoreCase("docx") || fileType.equalsIgnoreCase("xls") || fileType.equalsIgnoreCase("xlsx") ||
                            fileType.equalsIgnoreCase("ppt") || fileType.equalsIgnoreCase("pptx") || fileType.equalsIgnoreCase("pdf") || fileType.equalsIgnoreCase("txt")) {

                        downloadAttachment(fileUrl, fileType, fileName);
                        pendingFile = fileUrl;
                        pendingType = fileType;
                        pendingName = fileName;
                    }else if(fileType.equalsIgnoreCase("png") || fileType.equalsIgnoreCase("jpg") || fileType.equalsIgnoreCase("jpeg")){

                        // The viewer gets the whole raw JSON of this notice plus the tapped index;
                        // the index matches because addNoticeView adds one parsed row per JSON
                        // element, in order.
                        Log.d(TAG, "remark_attachment_array.get(progressId): " +noticeAttachments.get(noticeKey));
                        String array = noticeAttachments.get(noticeKey);
                        openAttachment(array, position, "progress");


                    }else if(fileType.equalsIgnoreCase("avi") || fileType.equalsIgnoreCase("flv") || fileType.equalsIgnoreCase("wmv") ||fileType.equalsIgnoreCase("mov")
                            ||fileType.equalsIgnoreCase("mp4")){

                        String array = noticeAttachments.get(noticeKey);
                        openAttachment(array, position, "progress");
                    }else{
                        downloadAttachment(fileUrl, fileType, fileName);
                        pendingFile = fileUrl;
                        pendingType = fileType;
                        pendingName = fileName;
                    }
                }
            } );



        }



        /**
         * Caches the icon, remove button, name and tap area of one attachment row.
         */
        public class AttachmentHolder extends RecyclerView.ViewHolder {
            public ImageView typeIcon;
            public ImageView removeIcon;
            public TextView nameView;
            public RelativeLayout itemContainer;
            public AttachmentHolder(View itemView) {
                super(itemView);

                typeIcon = itemView.findViewById(R.id.img_photo);
                removeIcon = itemView.findViewById(R.id.img_remove);
                nameView = itemView.findViewById(R.id.tv_attach_name);
                itemContainer = itemView.findViewById(R.id.innerContainer);

            }
        }
    }

    /**
     * Shows a horizontal progress dialog, then on a worker thread enqueues the file with
     * DownloadManager into the public Downloads folder as attachName.type and polls its progress
     * until the download reports success.
     */
    private void downloadFile(String url, String type, String attachName){

        String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()+ File.separator+attachName+ "."+type;
        File saveFile = new File(root);

        try {


            downloadDialog = new ProgressDialog(getActivity());
            downloadDialog.setTitle(getActivity().getResources().getString(R.string.txt_title_downloading));
            downloadDialog.setMessage(getActivity().getResources().getString(R.string.txt_document_downloading));
            downloadDialog.setIndeterminate(false);
            downloadDialog.setMax(100);
            downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            downloadDialog.setCancelable(false);
            downloadDialog.show();
            downloadDialog.setProgress(0);


            // A one-element array so the anonymous thread can change the loop flag.
            final boolean[] downloading = {true};


            Thread thread = new Thread() {
                @Override
                public void run(){
                    try {

                        // create the folder if not existing.
                        String filePath = Environment.DIRECTORY_DOWNLOADS;
                        // Makes sure the public Downloads directory exists before DownloadManager
                        // writes into it.
                        File mydir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        mydir.mkdirs();

                        DownloadManager downloadManager = (DownloadManager) getActivity().getApplication().getSystemService( Context.DOWNLOAD_SERVICE);
                        // Only spaces are encoded, e.g. "site plan.pdf" becomes "site%20plan.pdf";
                        // every other character is passed through unchanged.
                        Uri uri = Uri.parse(url.replace(" ","%20")); // Path where you want to download file.
                        DownloadManager.Request request = new DownloadManager.Request(uri);  // Creating a request object with the URL.

                        request.setTitle(attachName+ "."+type);  // Title of the Download Notification.

                        request.setDestinationInExternalPublicDir(filePath, attachName+ "."+type);  // Save into the public Downloads directory
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); // Keep the notification visible after completion

                        final long downloadID = downloadManager.enqueue(request);  // enqueue puts the download request in the queue.

                        // Each pass queries the download by its id; only STATUS_SUCCESSFUL clears
                        // the flag and dismisses the dialog, and any other status keeps the loop
                        // polling.
                        while (downloading[0]) {
                            DownloadManager.Query q = new DownloadManager.Query();
                            q.setFilterById(downloadID);

                            Cursor cursor = downloadManager.query(q);
                            cursor.moveToFirst();
                            int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                            if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                                downloading[0] = false;
                                downloadDialog.dismiss();
                            }

                            // The 100L widens the product to long so large files do not overflow
                            // int; 30,000,000 bytes times 100 is 3,000,000,000, past the int
                            // limit. With 512 of 2048 bytes the result is 51200 / 2048 = 25
                            // percent.
                            final int dl_progress = (int) ((bytes_downloaded * 100L) / bytes_total);

                            // The dialog belongs to the UI thread, so each progress update is
                            // posted there.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    downloadDialog.setProgress(dl_progress);
                                }
                            });
                            cursor.close();
                        }

                    }catch(Exception e){

                    }
                }
            }
                    ;// Starts the thread by calling the run() method in its Runnable
            // Started at the end so the dialog is already visible when polling begins.
            thread.start();


        }
        catch (Exception e) {
            Log.e("ERROR", "Error -> " + e.getMessage());
        }

    }

    /**
     * Downloads right away when storage permission is held. Otherwise it shows an explanation with
     * a retry when the system wants a rationale, shows a dialog leading to app settings when
     * permission was asked before, and on the very first ask requests permission directly. The
     * "asked" flag is saved at the end of every not-granted path, so a later denial without a
     * rationale leads to the settings dialog.
     */
    public void downloadAttachment(String url, String type, String attachName) {

        if (androidx.core.content.ContextCompat.checkSelfPermission( getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE ) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale( getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder( getActivity() );

                TextView tv = new TextView(getActivity());
                tv.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                tv.setTextColor(getResources().getColor(R.color.common_text_color));
                tv.setTypeface(Typeface.SERIF, Typeface.BOLD);
                tv.setTextSize(18);
                tv.setPadding(60, 50, 0, 0);

                alertDialog.setCustomTitle(tv);
                alertDialog.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Estate Portal storage and access information like photos on your phone and its SD card."));

                alertDialog.setPositiveButton( "ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Request code 102 is answered in onRequestPermissionsResult, which
                        // resumes the pending download.
                        requestPermissions( new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102 );
                    }
                } );

                alertDialog.setNegativeButton( "DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText( getActivity(), "You denied storage access", Toast.LENGTH_SHORT ).show();
                    }
                } );

                alertDialog.show();

            } else if(prefs.getBoolean(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, false)){
                AlertDialog.Builder alertDialog = new AlertDialog.Builder( getActivity() );

                TextView tv = new TextView(getActivity());
                tv.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                tv.setTextColor(getResources().getColor(R.color.common_text_color));
                tv.setTypeface(Typeface.SERIF, Typeface.BOLD);
                tv.setTextSize(18);
                tv.setPadding(60, 50, 0, 0);

                alertDialog.setCustomTitle(tv);
                alertDialog.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Estate Portal storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));

                alertDialog.setPositiveButton( "APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
                        Uri uri = Uri.fromParts( "package", getActivity().getPackageName(), null );
                        intent.setData( uri );
                        // Request code 103 is answered in onActivityResult, which checks the
                        // permission again on return.
                        startActivityForResult( intent, 103 );
                        Toast.makeText( getActivity(),  "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT ).show();
                    }
                } );

                alertDialog.setNegativeButton( "NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText( getActivity(), "You denied storage access", Toast.LENGTH_SHORT ).show();
                    }
                } );

                alertDialog.show();
            } else {
                requestPermissions( new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);

            }

            // Records that permission has been requested, so the prefs check above takes the
            // settings branch next time; commit writes it synchronously.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            editor.commit();

        }else{

            downloadFile(url, type, attachName);
            CommonUtilities.isMenuOpen = true;

        }

    }

    /**
     * For code 102 a grant starts the pending download; a denial that still allows a rationale
     * explains and offers to ask again; any other denial, including an empty result array, ends
     * with a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 102) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadFile(pendingFile, pendingType, pendingName);
            } else if ( androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale( getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE )) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder( getActivity() );

                TextView tv = new TextView(getActivity());
                tv.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                tv.setTextColor(getResources().getColor(R.color.common_text_color));
                tv.setTypeface(Typeface.SERIF, Typeface.BOLD);
                tv.setTextSize(18);
                tv.setPadding(60, 50, 0, 0);

                alertDialog.setCustomTitle(tv);
                alertDialog.setMessage("This lets Estate Portal store and access information like photos on your phone and its SD card.");

                alertDialog.setPositiveButton( "ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions( new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102 );
                    }
                } );

                alertDialog.setNegativeButton( "DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText( getActivity(), "You denied storage access", Toast.LENGTH_SHORT ).show();
                    }
                } );

                alertDialog.show();


            } else {

                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Code 103 is the return from app settings, and the pending download starts only if permission
     * is now held. Code 1 delivers a picked file: its path is resolved, it is checked against the
     * size limit and it is recorded in attachments.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 103) {
            if ( androidx.core.content.ContextCompat.checkSelfPermission( getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE ) ==  android.content.pm.PackageManager.PERMISSION_GRANTED) {

                downloadFile(pendingFile, pendingType, pendingName);
            }
        } else if (requestCode == 1) {

            try {
                Uri uri = data.getData();

                // On API 30 and later the picked content is copied into Downloads to get a usable
                // path; older versions resolve the path from the uri directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    attachmentPath = FileUtils.copyToDirectory(getActivity(), uri, Environment.DIRECTORY_DOWNLOADS);
                } else {
                    attachmentPath = FileUtils.getPath(getActivity(), uri);
                }


                File file = new File(attachmentPath);
                // Whole mebibytes rounded down, so 26,000,000 bytes gives 24 and is accepted,
                // while 27,262,976 bytes gives 26 and shows the attachment error; anything under
                // 26 MiB passes.
                Long fileSizeMb = (file.length() / (1024 * 1024));
                HashMap<String, String> attachmap = new HashMap<>();


                if (fileSizeMb > 25) {
                    showErrorDialog("ATT");
                } else {

                    // A path without a dot makes this substring throw; the catch below absorbs it
                    // and nothing is added.
                    Log.d(TAG, "format: " + attachmentPath.substring(attachmentPath.lastIndexOf(".")));
                    // For ".../Download/plan.pdf" the type is "pdf" and the name is "plan.pdf".
                    attachmap.put("attachmentType", attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1));
                    attachmap.put("attachmentFile", attachmentPath);
                    attachmap.put("attachmentName", attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1));
                    attachments.add(attachmap);

                }
            }catch(Exception E){
                E.printStackTrace();
            }

        }
    }

    /**
     * Hands the raw attachment JSON, the tapped index and the category text to the viewer
     * activity, which does the parsing.
     */
    public void openAttachment(String attachments, int position, String category) {

            Intent intent = new Intent( getActivity(), ViewImageVideoViewPagerActivity.class );
            intent.putExtra( "attachment_list", attachments );
            intent.putExtra( "attachment_position", position );
            intent.putExtra( "attachment_category", category );
            getActivity().startActivity( intent );


    }

    /**
     * "ANN" and "ATT" select the upload-failure message; any other type keeps the layout's default
     * text.
     */
    private void showErrorDialog(String type){
        View successView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);

        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
        builder.setView(successView);
        builder.setCancelable(true);

        LinearLayout parentlayout;
        ImageView iconImage;
        Button okBtn;
        TextView messageTxt;




        parentlayout    = successView.findViewById(R.id.layout_root);
        iconImage               = successView.findViewById(R.id.img_icon);
        okBtn                = successView.findViewById(R.id.btn_ok);
        messageTxt              = successView.findViewById(R.id.tv_msg);



        try{
            iconImage.setImageResource(R.drawable.icon_alert);

            if (type.equalsIgnoreCase("ANN")){
                messageTxt.setText(getResources().getString(R.string.txt_upload_announcement_failed_msg));

            }else if (type.equalsIgnoreCase("ATT")){
                messageTxt.setText(getResources().getString(R.string.txt_upload_attachment_failed_msg));
            }

        }catch(Exception e){
            Log.e(TAG, ""+e.getMessage() );

        }
        // Stored in the field before the OK listener is set, so the listener dismisses this
        // dialog; the transparent window background lets the layout's own shape show.
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();



        okBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        } );

    }
}
