/*
 * Shows one defect item of a report ticket (type, item, remark, location, rectified status and a
 * swipeable gallery of its attachments) and lets permitted users toggle the item between rectified
 * and not rectified. onCreate reads the logged-in user and the fragment arguments and derives
 * canUpdate and hasCompany; onCreateView binds the views, wires the listeners and then calls
 * populateViews, which starts LoadAttachmentsTask when attachments exist. That task loads
 * thumbnails and builds a JSON list per case in galleryData before installing GalleryAdapter;
 * tapping a page passes that JSON to a viewer activity. The update button goes through
 * updateDefectStatus to UpdateDefectTask, whose success flips the local status display and sends
 * three refresh broadcasts.
 */
package app.visitor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.defect.model.Attachment;
import app.inspection.model.DefectReport;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.activity.ViewImageVideoViewPagerActivity;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefectReportItemDetailsFragment extends Fragment {

    /**
     * These three fields are shared with UpdateDefectTask: doInBackground writes them on a worker
     * thread and onPostExecute reads requestSuccess on the main thread.
     */
    MultipartParams apiRequest;
    HashMap<String, Object> apiResponse;
    Boolean requestSuccess;

    /**
     * Tracks whether the case is currently rectified; set from the case status "A" in
     * populateViews and flipped after each successful update, and it decides which request type
     * the update button sends.
     */
    private boolean isRectified = false;
    /**
     * Becomes true only for STAFF or OWNER user types; residents, other types and an empty type
     * all leave it false.
     */
    private boolean canUpdate = false;
    /**
     * Cleared in onCreate when an updating user has no defect admin role, which keeps the update
     * button hidden.
     */
    private boolean hasCompany = true;
    private int statusColor, statusBackground;
    /**
     * Keeps the page counter in step with swiping; positions are zero-based, so selecting index 0
     * of three attachments shows "1/3".
     */
    ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            pageCounter.setText((position + 1) + "/" + caseDetail.getAttachments().size());
        }
    };

    private TextView titleText, typeText, itemText, remarkText, statusView, pageCounter, locationText;
    private LinearLayout remarkLayout, statusLayout, locationLayout, attachmentsLayout;
    private ImageButton backButton;
    private Button updateButton;
    private ProgressBar galleryProgress;
    private ViewPager galleryPager;
    private GalleryAdapter galleryAdapter;

    SessionManager sessionPrefs;
    /**
     * Maps a case id to the JSONArray of its attachments built by LoadAttachmentsTask;
     * openAttachmentViewer reads the entry back for the tapped case.
     */
    private HashMap<String, Object> galleryData = new HashMap<>();
    private String token = "", userType = "";
    /**
     * Ticket status from the fragment arguments, separate from the case's own status; only "N" or
     * "IP" let the update button show.
     */
    private String status = "";
    private String ticketId = "";
    private String ticketNo = "";
    private String statusLabel = "", updateLabel = "";
    /**
     * Sent as the sAction value of every update request.
     */
    private String updateAction = "updtDefectCase";
    private DefectReport caseDetail;

    AccountSettingManager userPrefs;

    /**
     * Needs the view references from initViews and the caseDetail argument read in onCreate, so it
     * must run after both.
     */
    private void populateViews() {
        titleText.setText(ticketNo);
        typeText.setText(caseDetail.getType());
        itemText.setText(caseDetail.getItem());

        // With null or empty attachments no task starts and the attachment section keeps its
        // layout visibility.
        if (caseDetail.getAttachments() != null && caseDetail.getAttachments().size() > 0) {
            galleryProgress.setVisibility(View.GONE);
            attachmentsLayout.setVisibility(View.VISIBLE);
            new LoadAttachmentsTask().execute();
        }

        // A remark that is empty or the literal text "null" (any case) is shown as "-"; the
        // location below follows the same rule.
        if (!TextUtils.isEmpty(caseDetail.getFormattedRemark()) &&
                !caseDetail.getFormattedRemark().equalsIgnoreCase("null")) {
            remarkText.setText(caseDetail.getFormattedRemark());
        } else {
            remarkText.setText("-");
        }
        remarkLayout.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(caseDetail.getFormattedLocation()) &&
                !caseDetail.getFormattedLocation().equalsIgnoreCase("null")) {
            locationText.setText(caseDetail.getFormattedLocation());
        } else {
            locationText.setText("-");
        }
        locationLayout.setVisibility(View.VISIBLE);

        // Defaults describe a pending case; only a case status of "A" (any case) switches to the
        // rectified label, colour and button style.
        statusLabel = getResources().getString(R.string.txt_pending);
        updateLabel = getResources().getString(R.string.txt_mark_as_rectified);
        statusColor = getResources().getColor(R.color.status_pending_color);
        statusBackground = R.drawable.button_blue_square;

        if (caseDetail.getStatus().equalsIgnoreCase("A")) {
            statusLabel = getResources().getString(R.string.txt_status_rectified_msg);
            updateLabel = getResources().getString(R.string.txt_mark_as_not_rectified);
            statusColor = getResources().getColor(R.color.common_text_color);
            statusBackground = R.drawable.button_red_square;
            isRectified = true;
        }
        statusLayout.setVisibility(View.VISIBLE);
        statusView.setText(statusLabel);
        statusView.setTextColor(statusColor);
        updateButton.setText(updateLabel);
        updateButton.setBackgroundResource(statusBackground);

        // The button shows only when all three hold: the user may update, has a defect admin role,
        // and the ticket status is "N" or "IP". For example, staff with a role on an "IP" ticket
        // see it, while the same user on any other status does not.
        if (canUpdate) {
            if (hasCompany) {
                if (status.equalsIgnoreCase("N") || status.equalsIgnoreCase("IP")) {
                    updateButton.setVisibility(View.VISIBLE);
                } else {
                    updateButton.setVisibility(View.GONE);
                }
            } else {
                updateButton.setVisibility(View.GONE);
            }
        } else {
            updateButton.setVisibility(View.GONE);
        }
    }

    public void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves this screen by popping the activity's fragment back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The request asks for the opposite of the current state: a rectified case sends
                // "NOTRECTIFY", any other sends "RECTIFY".
                String type = "RECTIFY";
                if (isRectified) {
                    type = "NOTRECTIFY";
                }
                updateDefectStatus(ticketId, caseDetail.getId(), type);
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionPrefs = new SessionManager(getActivity().getApplicationContext());
        // Login is checked before the stored user details are read.
        sessionPrefs.checkLogin();
        HashMap<String, String> user = sessionPrefs.getUserDetails();

        token = user.get("token");
        String userId = user.get("userid");
        String companyId = user.get("companyid");
        userType = user.get("usertype");
        userPrefs = new AccountSettingManager(getActivity().getApplicationContext());

        // A null or empty user type skips both branches, leaving canUpdate false.
        if (!TextUtils.isEmpty(userType)) {
            if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
                canUpdate = false;
            } else if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
                canUpdate = true;
            }
        }

        // The admin role only matters for users who could update at all.
        if (canUpdate) {
            if (TextUtils.isEmpty(userPrefs.getDefectAdminRole())) {
                hasCompany = false;
            }
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.getString("fragment_from");
            ticketId = bundle.getString("ticket_id");
            ticketNo = bundle.getString("ticket_no");
            status = bundle.getString("status");
            // The case being shown comes in as a parcelable; populateViews and both tasks read it.
            caseDetail = (DefectReport) bundle.getParcelable("case_detail");
            Log.d("DefectReportItemDetailsFragment", "bundle: " + bundle);
        }
    }

    public void initViews(View view) {
        titleText = (TextView) view.findViewById(R.id.toolbar_title);
        backButton = (ImageButton) view.findViewById(R.id.toolbar_back_btn);

        typeText = (TextView) view.findViewById(R.id.tv_defect_type);
        itemText = (TextView) view.findViewById(R.id.tv_defect_item);
        remarkText = (TextView) view.findViewById(R.id.tv_defect_remark);
        locationText = (TextView) view.findViewById(R.id.tv_defect_location);
        remarkLayout = (LinearLayout) view.findViewById(R.id.ll_remark);
        locationLayout = (LinearLayout) view.findViewById(R.id.ll_location);

        attachmentsLayout = (LinearLayout) view.findViewById(R.id.ll_attachments);
        galleryProgress = (ProgressBar) view.findViewById(R.id.pb_gallery);
        galleryPager = (ViewPager) view.findViewById(R.id.vp_gallery);
        pageCounter = (TextView) view.findViewById(R.id.tv_page_count);

        statusLayout = (LinearLayout) view.findViewById(R.id.ll_status);
        statusView = (TextView) view.findViewById(R.id.tv_defect_status);
        updateButton = (Button) view.findViewById(R.id.btn_update);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_defect_report_item_details, container, false);
        // Order matters here: the listeners and populateViews both use the view references that
        // initViews sets.
        initViews(view);
        setListeners();
        populateViews();

        return view;
    }

    /**
     * Builds one pager page per attachment, showing a video frame with its thumbnail as background
     * for video formats and a plain image otherwise.
     */
    public class GalleryAdapter extends PagerAdapter {
        private ArrayList<Attachment> attachments;
        private LayoutInflater inflater;
        /**
         * Case id handed to each page's click handler so the viewer can look up this case's entry
         * in galleryData.
         */
        private String caseId = "";

        public GalleryAdapter(Context context, ArrayList<Attachment> attach, String cId) {
            this.attachments = attach;
            this.inflater = LayoutInflater.from(context);
            this.caseId = cId;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView;
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(R.layout.view_pager_image_video, null);

            RelativeLayout attachLayout = (RelativeLayout) itemView.findViewById(R.id.rl_attach);
            ImageView iv = (ImageView) itemView.findViewById(R.id.img_attach);
            final VideoView vv = (VideoView) itemView.findViewById(R.id.vv_attach);
            LinearLayout llVideoOverlay = (LinearLayout) itemView.findViewById(R.id.ll_video_overlay);
            ProgressBar pBar = (ProgressBar) itemView.findViewById(R.id.pBar);
            LinearLayout llUnsupport = (LinearLayout) itemView.findViewById(R.id.ll_unsupport_file);

            Log.d("DefectReportItemDetailsFragment", "attachList: " + this.attachments.size() + " " + this.attachments);
            // Position always falls within getCount, so it indexes the attachment list directly;
            // the thumbnail was filled earlier by LoadAttachmentsTask.
            String format = this.attachments.get(position).getFormat();
            String attachmentLink = this.attachments.get(position).getLink();
            Bitmap thumb = this.attachments.get(position).getThumbnail();

            // Five extensions, matched ignoring case, count as video: "MP4" takes this branch,
            // while "jpg" or any unknown extension is shown as an image.
            if (format.equalsIgnoreCase("avi") || format.equalsIgnoreCase("flv") ||
                    format.equalsIgnoreCase("wmv") || format.equalsIgnoreCase("mov") ||
                    format.equalsIgnoreCase("mp4")) {
                iv.setVisibility(View.GONE);
                llVideoOverlay.setVisibility(View.GONE);
                loadVideoThumbnail(vv, attachmentLink, pBar, llVideoOverlay, thumb);
            } else {
                iv.setVisibility(View.VISIBLE);
                vv.setVisibility(View.GONE);
                llVideoOverlay.setVisibility(View.GONE);
                llUnsupport.setVisibility(View.GONE);
                iv.setImageBitmap(thumb);
                pBar.setVisibility(View.GONE);
            }
            // Both the image and its surrounding layout open the viewer at this page's position.
            setAttachmentClick(iv, position, attachLayout, this.caseId);

            // The page view itself is the key returned to the pager, which isViewFromObject
            // compares by identity.
            container.addView(itemView);

            return itemView;
        }

        @Override
        public int getCount() {
            return this.attachments.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * POSITION_NONE makes the pager drop and rebuild every page whenever notifyDataSetChanged
         * is called.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }
    }

    /**
     * Loads every attachment's thumbnail off the main thread and records the attachment list as
     * JSON for the viewer, then sets up the gallery once done.
     */
    private class LoadAttachmentsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog shown here is dismissed in onPostExecute even when the fragment
            // is no longer added.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONArray attachmentListArray = new JSONArray();

                // Each attachment's thumbnail is loaded here in the background so the adapter can
                // later read it with getThumbnail without blocking.
                for (int x = 0; x < caseDetail.getAttachments().size(); x++) {
                    JSONObject jObj = new JSONObject();

                    caseDetail.getAttachments().get(x).loadThumbnail(
                            caseDetail.getAttachments().get(x).getLink(),
                            caseDetail.getAttachments().get(x).getFormat());

                    // Each entry carries id, type, name and link in list order, so a page position
                    // also indexes this array.
                    jObj.put("attachmentid", caseDetail.getAttachments().get(x).getId());
                    jObj.put("attachmenttype", caseDetail.getAttachments().get(x).getFormat());
                    jObj.put("attachmentname", caseDetail.getAttachments().get(x).getName());
                    jObj.put("attachment", caseDetail.getAttachments().get(x).getLink());
                    attachmentListArray.put(jObj);
                }
                // Stored under the case id only after the whole loop; a JSONException partway
                // leaves galleryData without a new entry for this case.
                galleryData.put(caseDetail.getId(), attachmentListArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // If the fragment was detached while loading, the gallery setup is skipped so no views
            // or resources of a detached fragment are touched.
            if (isAdded()) {
                Log.d("DefectReportItemDetailsFragment", "galleryListInString: " + String.valueOf(galleryData));
                galleryAdapter = new GalleryAdapter(getActivity(), caseDetail.getAttachments(), caseDetail.getId());
                galleryPager.setAdapter(galleryAdapter);
                galleryPager.addOnPageChangeListener(pageListener);
                // A limit equal to the attachment count keeps every page instantiated, so pages
                // are not rebuilt while swiping.
                galleryPager.setOffscreenPageLimit(caseDetail.getAttachments().size());
                galleryAdapter.notifyDataSetChanged();
                String pageViewInfo = "1/" + caseDetail.getAttachments().size();
                pageCounter.setText(pageViewInfo);
            }
        }

    }

    /**
     * Sends the rectify or not-rectify request for one case and, on success, updates the status
     * display and notifies other screens.
     */
    private class UpdateDefectTask extends AsyncTask<Void, Void, Void> {

        WebServiceClient apiClient = new WebServiceClient();
        private final String actionName;
        private final String token;
        private final String ticketId;
        private final String caseId;
        private final String requestType;

        /**
         * Values are captured at creation; token and ticketId here shadow the fragment fields of
         * the same names.
         */
        UpdateDefectTask(String actionName, String token, String ticketId,
                         String caseId, String requestType) {
            this.actionName = actionName;
            this.token = token;
            this.ticketId = ticketId;
            this.caseId = caseId;
            this.requestType = requestType;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {
            apiRequest = new MultipartParams();
            apiRequest.putString("sAction", actionName);
            apiRequest.putString("sToken", token);
            apiRequest.putString("iTicketId", ticketId);
            apiRequest.putString("iCaseId", caseId);
            apiRequest.putString("sType", requestType);
            apiRequest.putString("sRequestType", "GET");

            apiResponse = apiClient.send(apiRequest);
            // The response's "success" value is turned into text and parsed, so only "true" in any
            // case counts as success.
            requestSuccess = Boolean.parseBoolean(apiResponse.get("success").toString());

            Log.d("RESPONSE", String.valueOf(apiResponse));

            if (!requestSuccess) {
                Log.e("DefectReportItemDetailsFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // A failed request changes nothing on screen; it is only logged in doInBackground.
            if (isAdded() && requestSuccess) {
                // The local state is flipped without re-reading the case from the server; each
                // branch matches the styling populateViews uses for that state.
                if (isRectified) {
                    statusLabel = getResources().getString(R.string.txt_pending);
                    updateLabel = getResources().getString(R.string.txt_mark_as_rectified);
                    statusColor = getResources().getColor(R.color.status_pending_color);
                    statusBackground = R.drawable.button_blue_square;
                    isRectified = false;
                } else {
                    statusLabel = getResources().getString(R.string.txt_status_rectified_msg);
                    updateLabel = getResources().getString(R.string.txt_mark_as_not_rectified);
                    statusColor = getResources().getColor(R.color.common_text_color);
                    statusBackground = R.drawable.button_red_square;
                    isRectified = true;
                }
                statusView.setText(statusLabel);
                statusView.setTextColor(statusColor);
                updateButton.setText(updateLabel);
                updateButton.setBackgroundResource(statusBackground);

                // Three broadcasts ask other screens to refresh after the change; each carries
                // show_progress set to false.
                Intent intent = new Intent("com.epicamera.vms.i_neighbour.defect_report.refresh_defect_item_listing");
                intent.putExtra("show_progress", false);
                getActivity().sendBroadcast(intent);

                Intent intent2 = new Intent("com.epicamera.vms.i_neighbour.defect_report.get_defect_details");
                intent2.putExtra("show_progress", false);
                getActivity().sendBroadcast(intent2);

                Intent intent4 = new Intent("com.epicamera.vms.i_neighbour.defect_report.refresh_report_listing");
                intent4.putExtra("show_progress", false);
                getActivity().sendBroadcast(intent4);
            }
        }
    }

    /**
     * Starts the update only when the network is available and the device check passes; either
     * failure dismisses any open progress dialog and shows a message dialog instead.
     */
    public void updateDefectStatus(String ticketId, String caseId, String requestType) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new UpdateDefectTask(updateAction, token, ticketId,
                        caseId, requestType).execute();
                // The shared logged-in flag is cleared right after the task starts, without
                // waiting for its result.
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String errMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), errMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String errMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), errMsg, false);
        }
    }

    /**
     * Attaches the same viewer-opening handler to the page layout and to its image view; the
     * position and case id are captured in the handlers.
     */
    private void setAttachmentClick(View iv, final int position, RelativeLayout rl, final String caseId) {
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAttachmentViewer(position, caseId);
            }
        });

        // The adapter always passes its ImageView here, so the cast holds for every page.
        ImageView imgView = (ImageView) iv;
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAttachmentViewer(position, caseId);
            }
        });

    }

    /**
     * Opens the full viewer with the case's attachment JSON as a string, the tapped position and
     * the "defreport" category; the entry exists because the adapter is only created after
     * LoadAttachmentsTask stores it.
     */
    public void openAttachmentViewer(int position, String caseId) {
        Intent intent = new Intent(getActivity(), ViewImageVideoViewPagerActivity.class);
        intent.putExtra("attachment_list", galleryData.get(caseId).toString());
        intent.putExtra("attachment_position", position);
        intent.putExtra("attachment_category", "defreport");
        getActivity().startActivity(intent);
    }

    /**
     * Shows the progress bar first, then either uses the thumbnail as the video view's background
     * or, with no thumbnail, skips it; both paths end with the progress hidden and the video
     * overlay shown, and any exception is only logged.
     */
    public void loadVideoThumbnail(final VideoView videoView, String attachUrl, ProgressBar pBar, LinearLayout videoOverlay, Bitmap thumb) {
        try {
            pBar.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.VISIBLE);
            videoOverlay.setVisibility(View.GONE);
            if (thumb == null) {
                pBar.setVisibility(View.GONE);
                videoOverlay.setVisibility(View.VISIBLE);
            } else {
                try {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), thumb);
                    Log.d("DefectReportItemDetailsFragment", "done");
                    videoView.setBackground(bitmapDrawable);
                    pBar.setVisibility(View.GONE);
                    videoOverlay.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }
    }

}
