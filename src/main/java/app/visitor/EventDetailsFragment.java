/*
 * Shows one community event to the signed-in resident or administrator and lets them join,
 * decline, withdraw from or cancel it. onCreate reads the session user, role and event id;
 * onCreateView binds the views, which starts LoadEventDetailTask, and then wires the click
 * handlers. Each AsyncTask fills shared fields such as requestParams, responseData,
 * requestSucceeded and the parsed event strings and lists on a background thread, and its
 * onPostExecute derives the state flags and section visibility. Response taps go through
 * ValidateResponseTask, which reloads the event and either blocks the action or asks for
 * confirmation; a successful change reloads the whole screen.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import app.admin.booking.EventDetailGalleryFragment;
import app.admin.booking.SendNoticeFragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.activity.ViewImageVideoActivity;
import com.ixririx.ioicommunity.activity.ViewImageViewPagerActivity;
import de.hdodenhof.circleimageview.CircleImageView;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.ProfilePhotoTask;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.io.File;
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
 * Views, parsed server values and state flags are all fields because the AsyncTask inner classes
 * write them in doInBackground and read them back in onPostExecute. requestParams, responseData,
 * requestSucceeded and errorMessage are single shared instances used by every task. Each request
 * puts its keys into the same MultipartParams object and reads its answer from the same map. There
 * is one loadingDialog; each task shows it in onPreExecute and dismisses it in onPostExecute.
 */
public class EventDetailsFragment extends Fragment {

    /** Variable for Server Action Tag **/
    String actionGetEventDetail = "getEventDetail";
    /**
     * These strings become the sAction request parameter. actionGetEventDetail serves both the
     * full load and the pre-response validation, and the tasks compare their action to it by
     * reference, which only matches because this very field is what gets passed to their
     * constructors.
     */
    String actionCancelEvent = "cancelEvent";
    String actionResponseEvent = "responseEvent";
    /**
     * Sent as the sType parameter of the detail request. It keeps the default "RESIDENT" unless
     * onCreate maps the session user type to "ADMIN".
     */
    private String userRole = "RESIDENT";
    /********************************************************************/

    /** Variable for TextView */
    private TextView hostNameText, eventCancelledText, registrationClosedText;
    /**
     * These two links open the full participant list and the full notice list; the main screen
     * itself shows only a short preview of each.
     */
    private TextView viewAllParticipantsText, viewAllNoticeText;
    private TextView eventDateText, eventTimeText, recurringDetailsText, venueText, registrationPeriodText, registrationFeeText;
    private TextView descriptionText, remarkText, lastUpdatedText, pageCountText;
    private TextView participantTitleText;
    /********************************************************************/

    /** Variable for Button */
    private Button cancelEventButton, joinButton, notJoinButton, withdrawButton, joinFromWithdrawButton;
    /**
     * Text buttons shown in place of the small icon buttons declared above when their section is
     * still empty, for example addNoticeBtn when there are no notices and addNoticeButton once at
     * least one exists.
     */
    private Button addGalleryButton, addNoticeBtn, addInquiryBtn;
    /********************************************************************/

    /** Variable for ImageView */
    private ImageView editDetailsButton, editGalleryButton, addNoticeButton, addInquiryButton;
    /**
     * Each collapsible section has two indicator images: the vertical one is visible while the
     * section is expanded and the horizontal one while it is collapsed. The toggle listeners and
     * the final step of onPostExecute always switch them as a pair.
     */
    private ImageView participantsVertIndicator, participantsHorzIndicator;
    private ImageView detailsVertIndicator, detailsHorzIndicator;
    private ImageView galleryVertIndicator, galleryHorzIndicator;
    private ImageView noticeVertIndicator, noticeHorzIndicator;
    private ImageView inquiryVertIndicator, inquiryHorzIndicator;
    /********************************************************************/

    /** Variable for Layout */
    private LinearLayout cancelEventLayout, eventCancelledLayout, registrationClosedLayout, joinNotJoinLayout, participantTitleLayout;
    private LinearLayout participantsLayout, hasParticipantLayout, noParticipantLayout, detailsTitleLayout, detailsLayout;
    private LinearLayout registrationPeriodLayout, registrationFeeLayout, descriptionLayout, remarkLayout, attachmentLayout, lastUpdatedLayout;
    private LinearLayout galleryTitleLayout, galleryLayout, noGalleryLayout;
    private LinearLayout noticeTitleLayout, noticeLayout, hasNoticeLayout, noNoticeLayout;
    private LinearLayout inquiryTitleLayout, inquiryLayout, noInquiryLayout;
    /**
     * joiningWithdrawLayout, notJoiningJoinLayout and joinNotJoinLayout are the three response
     * panels; onPostExecute picks among them from responseStatus, registration state and role.
     * hasGalleryLayout holds the pager and page counter.
     */
    private RelativeLayout joiningWithdrawLayout, notJoiningJoinLayout, hasGalleryLayout;
    /********************************************************************/

    /** Variable for ImageButton */
    private ImageButton navigateBackButton;
    /********************************************************************/

    /** Variable for ProgressBar */
    private ProgressBar galleryProgress;
    /********************************************************************/

    /** Variable for MultipartParams */
    MultipartParams requestParams = new MultipartParams();
    /********************************************************************/

    /** Variable for HashMap */
    HashMap<String,Object> responseData;
    /********************************************************************/

    /** Variable for Boolean */
    Boolean requestSucceeded;
    /********************************************************************/

    /** Variable for String */
    private String responseStatus = "NO_RESPONSE";
    /**
     * When the screen was opened with "NotificationDialogActivity" here, the back button calls the
     * activity's onBackPressed instead of popping the fragment back stack.
     */
    private String fromFragment = "";
    /**
     * Event id as the string the server requests use; eventIdNumber below is the same value parsed
     * once in onCreate for the child screens that take an int argument.
     */
    private String eventId = "";
    /**
     * Passed unchanged as FRAGMENT_FROM_ROOT to most child screens this fragment opens.
     */
    private String fromRoot = "";
    /**
     * Session token read in onCreate and sent as sToken with every request.
     */
    private String token = "";
    private String userType = "";
    String errorMessage;
    private String userId = "";
    /**
     * Parsed from eventId with Integer.parseInt in onCreate, so the EventId argument must be a
     * decimal integer string or onCreate throws NumberFormatException.
     */
    private int eventIdNumber;
    /********************************************************************/

    /** Variable(s) for JSONArray(s) */
    JSONArray eventArray, detailArray, attachmentArray;
    /********************************************************************/

    /** Variable(s) for response values */
    private String participantsJson, participantName, participantGender, participantMobile, participantEmail, participantPhoto, participantUnit;
    /**
     * These event fields are written on the task's background thread and read later in
     * onPostExecute. ValidateResponseTask overwrites only the status, date and registration
     * subset, leaving the name, venue and other display values from the last full load.
     */
    private String createdById, eventName, eventDesc, eventVenue, eventRemark, eventType, eventPhoto, eventStatus;
    private String eventStartDate, eventStartTime, eventEndDate, eventEndTime, modifiedTime, createdTime, recurringDetail;
    /**
     * requiredReg and requiredFee are compared with "Y" case-insensitively. joined is empty when
     * the user has not responded, "Y" when joined, and any other value counts as withdrawn.
     */
    private String requiredReg, regStart, regEnd, requiredFee, currency, amount, joined;
    /**
     * attachmentsJson keeps the raw JSON text, so "null" means the server sent no attachments; the
     * edit button uses that to decide whether attachmentArray is passed on.
     */
    private String attachmentsJson, attachmentId, attachmentName, attachmentUrl, attachmentType;
    /**
     * galleryJson is passed raw to the gallery editing screen; the per-item strings are just
     * overwritten while iterating.
     */
    private String galleryJson, galleryAttachmentId, galleryAttachmentName, galleryAttachment, galleryAttachmentType;
    private String noticeJson, noticeId, noticeName, noticeGender, noticePhoto, noticeMessage, noticeCreatedTime;
    private String noticeAttachmentsJson, noticeAttachmentId, noticeAttachmentName, noticeAttachmentUrl, noticeAttachmentType;
    /**
     * inquiriesJson is forwarded raw to the reply screen when an inquiry row is tapped.
     */
    private String inquiriesJson, inquiryId, inquiryName, inquiryGender, inquiryPhoto, inquiryMessage, inquiryCreatedTime;
    private String inquiryReplyJson, replyName, replyGender, replyPhoto, replyMessage, replyCreatedTime;
    /**
     * Attachment chosen for download; the permission callbacks read these to start the download
     * once storage access is granted.
     */
    private String pendingUrl = "", pendingType = "", pendingName = "";
    /********************************************************************/

    /** Variable for ArrayList */
    ArrayList<HashMap<String, Object>> participants = new ArrayList<HashMap<String, Object>>();
    /**
     * Holds at most the first five participant maps, filled alongside participants. The
     * participant RecyclerView shows only this preview, while the title count uses the full list.
     */
    ArrayList<HashMap<String, Object>> participantPreview = new ArrayList<HashMap<String, Object>>();
    /**
     * Event-level attachments shown in the five-column grid of the details section.
     */
    ArrayList<HashMap<String, Object>> attachmentItems = new ArrayList<HashMap<String, Object>>();
    /********************************************************************/

    /** Variable for RecyclerView */
    private RecyclerView participantsList, attachmentList, noticeList, inquiryList;
    /********************************************************************/

    /** Variable for GridLayoutManager */
    private GridLayoutManager gridLayoutManager;
    /********************************************************************/

    /** Variable for LayoutManager */
    private RecyclerView.LayoutManager layoutManager;
    /********************************************************************/

    /** Variable for Adapter */
    private RecyclerView.Adapter participantAdapter, attachmentAdapter, noticeAdapter, inquiryAdapter;
    /********************************************************************/

    /** Variable for ProgressDialog */
    ProgressDialog loadingDialog, downloadDialog;
    /********************************************************************/

    /** Variable for SessionManager */
    private SessionManager userSession;
    /********************************************************************/

    /** Variable for event state flags */
    private boolean isRecurring = false;
    /**
     * isOwner is true only for an admin whose user id equals the event's createdId; it unlocks
     * editing and the cancel button.
     */
    private boolean isOwner = false; private boolean isRegRequired = false;
    /**
     * isHappening is true while the current time falls inside the event period. While it is set,
     * editing, inquiries and all response panels are hidden.
     */
    private boolean isFeeRequired = false; private boolean isHappening = false;
    /**
     * isRegClosed is only meaningful when registration is required; it turns true once today's
     * date is after the registration end date.
     */
    private boolean isRegClosed = false; private boolean isActive = false;
    /**
     * isExpired and isCancelled come from eventStatus "I" and "C"; isActive from "A". An
     * unrecognised status leaves all three at their previous values.
     */
    private boolean isAdmin = false; private boolean isExpired = false;
    /**
     * canRespond is recomputed only for active events. It is never true for admins and gates the
     * join/withdraw panels for residents.
     */
    private boolean isCancelled = false; private boolean canRespond = false;
    /**
     * Expansion state of the collapsible sections. The gallery starts expanded; after a load,
     * admins get participants expanded and residents get details expanded.
     */
    private boolean isParticipantsExpanded = false;
    private boolean isDetailsExpanded = false;
    private boolean isGalleryExpanded = true;
    private boolean isNoticeExpanded = false;
    private boolean isInquiryExpanded = false;
    /**
     * Cleared in onCreate when the NEIGHBOUR_MANAGE_EVENT policy is present and not allowed. It
     * only controls the add-notice buttons for admins and owners.
     */
    private boolean canEditContent = true;
    /********************************************************************/

    /** Variable(s) for AlertDialog(s) */
    private AlertDialog currentDialog;
    /********************************************************************/

    /** Variable for Handler */
    private Handler handler = new Handler();
    /**
     * Removed from the handler in onDestroy so a posted callback cannot run after the fragment is
     * gone.
     */
    private Runnable pendingRunnable = null;
    /********************************************************************/

    /** Variable for SharedPreferences */
    private SharedPreferences prefs;
    /********************************************************************/

    /** Variable for ImageLoader */
    ImageLoader imageLoader = ImageLoader.getInstance();
    /********************************************************************/

    /** Variable for Bitmap */
    Bitmap currentBitmap;
    /********************************************************************/

    /** Variable for ArrayList */
    ArrayList<HashMap<String, Object>> galleryImages = new ArrayList<HashMap<String, Object>>();
    /**
     * Keeps the source URL of each gallery bitmap at the same index as galleryImages, because
     * addGalleryImage appends to both lists together. The full-screen viewer needs URLs, while the
     * pager shows bitmaps.
     */
    ArrayList<HashMap<String, Object>> galleryImageUrls = new ArrayList<HashMap<String, Object>>();
    /**
     * noticeItems holds every notice; noticePreview keeps only the first one, which is the only
     * notice the main screen lists.
     */
    ArrayList<HashMap<String, Object>> noticeItems = new ArrayList<HashMap<String, Object>>();
    ArrayList<HashMap<String, Object>> noticePreview = new ArrayList<HashMap<String, Object>>();
    /**
     * Reassigned to a fresh list for each notice during parsing, so each notice map keeps its own
     * list and this field ends up referring to the last notice's attachments.
     */
    ArrayList<HashMap<String, Object>> noticeAttachments = new ArrayList<HashMap<String, Object>>();
    ArrayList<HashMap<String, Object>> inquiryItems = new ArrayList<HashMap<String, Object>>();
    /**
     * Like noticeAttachments, a new list per inquiry, so each inquiry map's "replies" entry is a
     * separate list.
     */
    ArrayList<HashMap<String, Object>> inquiryReplies = new ArrayList<HashMap<String, Object>>();
    /********************************************************************/

    /** Variable for ViewPager */
    private ViewPager galleryPager;
    /********************************************************************/

    /** Variable for PagerAdapter */
    private GalleryPagerAdapter galleryAdapter;
    /********************************************************************/

    /** Variable for ViewPager.j */
    ViewPager.OnPageChangeListener pageChangeListener = new  ViewPager.OnPageChangeListener() {
        // Keeps the gallery counter in step with the pager.
        @Override
        public void onPageSelected(int position) {
            // Positions are zero-based, so selecting position 2 of five images shows "3/5".
            pageCountText.setText((position + 1)+ "/" + galleryImages.size());
        }
        @Override
        public void onPageScrollStateChanged(int state) { }
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
    };
    /********************************************************************/

    /** Variable(s) for AccountSettingManager */
    private AccountSettingManager settingsStore;
    /********************************************************************/

    private void requestCancelEvent() {
        // Each network action here follows the same guard: if the network is up and the device
        // check passes, the task is started; otherwise any common progress dialog is dismissed and
        // an explanatory dialog is shown. This one runs CancelEventTask, which reloads the event
        // on success.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            // A failed device check is reported with the lost-connection message, the same as a
            // host failure.
            boolean isDeviceCheckPassed = CommonUtilities.isDeviceCheckPassed();
            if (isDeviceCheckPassed == true) {
                // Instantiate the Cancel Event AsyncTask class
                CancelEventTask aCancelEventTask = new CancelEventTask(actionCancelEvent, token, eventId);
                // Call Cancel Event AsyncTask class to execute
                aCancelEventTask.execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String string = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), string, false);
            }
        } else {
            // No connectivity: nothing is sent and the user sees the no-internet dialog.
            CommonUtilities.dismissProgressDialog();
            String string = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), string, false);
        }
    }

    /**
     * Drops any callback still queued on the shared handler when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(pendingRunnable);
    }

    /**
     * Must run after bindViews, because every listener is attached to a field that bindViews
     * assigns.
     */
    public void setClickListeners() {
        // Back navigation depends on how the screen was reached.
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(fromFragment.equalsIgnoreCase("NotificationDialogActivity")){
                    getActivity().onBackPressed();
                } else {
                    // Pops the top back-stack entry; the child screens below are all pushed with
                    // addToBackStack, so popping them reveals this fragment again.
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        // Cancelling is not sent directly: validateResponse first reloads the event state and only
        // then offers the confirmation dialog.
        cancelEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateResponse(eventId, "CANCEL");
            }
        });

        // Every response button goes through validateResponse with its action name, so a stale
        // screen cannot bypass the server's current event status.
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateResponse(eventId, "JOIN");
            }
        });

        notJoinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateResponse(eventId, "NOT_JOIN");
            }
        });

        // "WITHDRAW" is confirmed with a withdraw message but is sent to the server as "NOT_JOIN"
        // by showConfirmDialog.
        withdrawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateResponse(eventId, "WITHDRAW");
            }
        });

        // Rejoining after a withdrawal uses the same "JOIN" action as the first join.
        joinFromWithdrawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateResponse(eventId, "JOIN");
            }
        });

        // Opens the gallery editor with the raw gallery JSON so it can show the existing images.
        addGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Child screens are added over this one rather than replacing it.
                Fragment newFragment = new EventDetailGalleryFragment();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "EventDetailsFragment");
                args.putString("FRAGMENT_FROM_ROOT", fromRoot);
                args.putInt("EventId", eventIdNumber);
                args.putString("galleryArr", galleryJson);
                newFragment.setArguments(args);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // add plus hide keeps this fragment and its views alive while hidden. Popping the
                // back-stack entry reverses the hide, so on return onCreateView does not run again
                // and the shown data is not reloaded.
                transaction.add(R.id.frame_container, newFragment);
                transaction.hide(EventDetailsFragment.this);
                transaction.addToBackStack("EventDetailsFragment");
                transaction.commit();
            }
        });

        // Opens the notice composer for this event; only the numeric id is passed.
        addNoticeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment newFragment = new SendNoticeFragment();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "EventDetailsFragment");
                args.putString("FRAGMENT_FROM_ROOT", fromRoot);
                args.putInt("EventId", eventIdNumber);
                newFragment.setArguments(args);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.frame_container, newFragment);
                transaction.hide(EventDetailsFragment.this);
                transaction.addToBackStack("EventDetailsFragment");
                transaction.commit();
            }
        });

        // Opens the inquiry composer for this event.
        addInquiryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment newFragment = new EventInquiryFragment();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "EventDetailsFragment");
                args.putString("FRAGMENT_FROM_ROOT", fromRoot);
                args.putInt("EventId", eventIdNumber);
                newFragment.setArguments(args);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.frame_container, newFragment);
                transaction.hide(EventDetailsFragment.this);
                transaction.addToBackStack("EventDetailsFragment");
                transaction.commit();
            }
        });

        // Opens the full participant list, passing the raw participant JSON text kept by
        // LoadEventDetailTask rather than the parsed maps.
        viewAllParticipantsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment newFragment = new EventDetailParticipantFragment();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "EventDetailsFragment");
                args.putString("FRAGMENT_FROM_ROOT", fromRoot);
                args.putString("Participant", participantsJson);
                newFragment.setArguments(args);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.frame_container, newFragment);
                transaction.hide(EventDetailsFragment.this);
                transaction.addToBackStack("EventDetailsFragment");
                transaction.commit();
            }
        });

        // Opens the full notice list; this screen shows only noticePreview.
        viewAllNoticeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment newFragment = new EventNoticeFragment();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "EventDetailsFragment");
                args.putString("FRAGMENT_FROM_ROOT", fromRoot);
                args.putInt("EventId", eventIdNumber);
                newFragment.setArguments(args);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.frame_container, newFragment);
                transaction.hide(EventDetailsFragment.this);
                transaction.addToBackStack("EventDetailsFragment");
                transaction.commit();
            }
        });

        // Opens the add/edit event screen in edit mode, pre-filled from the last loaded details.
        editDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment newFragment = new EventAddFragment();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "EventDetailsFragment");
                args.putString("FRAGMENT_FROM_ROOT", fromRoot);
                args.putString("EventId", eventId);
                // detailArray is the JSONArray from the most recent detail or validation response.
                args.putString("Detail", detailArray.toString());
                // A JSON null attachment field arrives as the text "null", in which case an empty
                // string is passed instead of attachmentArray.
                if(!attachmentsJson.equalsIgnoreCase("null")){
                    args.putString("Attachments", attachmentArray.toString());
                } else {
                    args.putString("Attachments", "");
                }
                args.putBoolean("isEdit", true);
                newFragment.setArguments(args);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.frame_container, newFragment);
                transaction.hide(EventDetailsFragment.this);
                transaction.addToBackStack("EventDetailsFragment");
                transaction.commit();
            }
        });

        // Same destination and arguments as the add-gallery button; this icon is shown instead
        // once the gallery has images.
        editGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment newFragment = new EventDetailGalleryFragment();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "EventDetailsFragment");
                args.putString("FRAGMENT_FROM_ROOT", fromRoot);
                args.putInt("EventId", eventIdNumber);
                args.putString("galleryArr", galleryJson);
                newFragment.setArguments(args);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.frame_container, newFragment);
                transaction.hide(EventDetailsFragment.this);
                transaction.addToBackStack("EventDetailsFragment");
                transaction.commit();
            }
        });

        // Icon counterpart of addNoticeBtn, shown when at least one notice exists.
        addNoticeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment newFragment = new SendNoticeFragment();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "EventDetailsFragment");
                args.putString("FRAGMENT_FROM_ROOT", fromRoot);
                args.putInt("EventId", eventIdNumber);
                newFragment.setArguments(args);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.frame_container, newFragment);
                transaction.hide(EventDetailsFragment.this);
                transaction.addToBackStack("EventDetailsFragment");
                transaction.commit();
            }
        });

        // Icon counterpart of addInquiryBtn, shown to residents when at least one inquiry exists.
        addInquiryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment newFragment = new EventInquiryFragment();
                Bundle args = new Bundle();
                args.putString("FRAGMENT_FROM", "EventDetailsFragment");
                args.putString("FRAGMENT_FROM_ROOT", fromRoot);
                args.putInt("EventId", eventIdNumber);
                newFragment.setArguments(args);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.frame_container, newFragment);
                transaction.hide(EventDetailsFragment.this);
                transaction.addToBackStack("EventDetailsFragment");
                transaction.commit();
            }
        });

        // The title rows toggle their section: the content and the vertical indicator appear
        // together while the horizontal indicator hides, and the flag records the new state for
        // the next tap.
        participantTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isParticipantsExpanded){
                    participantsLayout.setVisibility(View.GONE);
                    participantsVertIndicator.setVisibility(View.GONE);
                    participantsHorzIndicator.setVisibility(View.VISIBLE);
                    isParticipantsExpanded = false;
                } else {
                    participantsLayout.setVisibility(View.VISIBLE);
                    participantsVertIndicator.setVisibility(View.VISIBLE);
                    participantsHorzIndicator.setVisibility(View.GONE);
                    isParticipantsExpanded = true;
                }
            }
        });

        // Details section toggle, same pattern as the participants section.
        detailsTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isDetailsExpanded){
                    detailsLayout.setVisibility(View.GONE);
                    detailsVertIndicator.setVisibility(View.GONE);
                    detailsHorzIndicator.setVisibility(View.VISIBLE);
                    isDetailsExpanded = false;
                } else {
                    detailsLayout.setVisibility(View.VISIBLE);
                    detailsVertIndicator.setVisibility(View.VISIBLE);
                    detailsHorzIndicator.setVisibility(View.GONE);
                    isDetailsExpanded = true;
                }
            }
        });

        // The gallery starts expanded, so its first tap collapses it.
        galleryTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isGalleryExpanded){
                    galleryLayout.setVisibility(View.GONE);
                    galleryVertIndicator.setVisibility(View.GONE);
                    galleryHorzIndicator.setVisibility(View.VISIBLE);
                    isGalleryExpanded = false;
                } else {
                    galleryLayout.setVisibility(View.VISIBLE);
                    galleryVertIndicator.setVisibility(View.VISIBLE);
                    galleryHorzIndicator.setVisibility(View.GONE);
                    isGalleryExpanded = true;
                }
            }
        });

        // Notice section toggle.
        noticeTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isNoticeExpanded){
                    noticeLayout.setVisibility(View.GONE);
                    noticeVertIndicator.setVisibility(View.GONE);
                    noticeHorzIndicator.setVisibility(View.VISIBLE);
                    isNoticeExpanded = false;
                } else {
                    noticeLayout.setVisibility(View.VISIBLE);
                    noticeVertIndicator.setVisibility(View.VISIBLE);
                    noticeHorzIndicator.setVisibility(View.GONE);
                    isNoticeExpanded = true;
                }
            }
        });

        // Inquiry section toggle.
        inquiryTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isInquiryExpanded){
                    inquiryLayout.setVisibility(View.GONE);
                    inquiryVertIndicator.setVisibility(View.GONE);
                    inquiryHorzIndicator.setVisibility(View.VISIBLE);
                    isInquiryExpanded = false;
                } else {
                    inquiryLayout.setVisibility(View.VISIBLE);
                    inquiryVertIndicator.setVisibility(View.VISIBLE);
                    inquiryHorzIndicator.setVisibility(View.GONE);
                    isInquiryExpanded = true;
                }
            }
        });
    }

    /**
     * Reloads everything about the event. It is called from bindViews, after a successful cancel
     * or response, and from the OK button of the blocked-response dialog.
     */
    private void loadEventDetail(String eventId) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            boolean isDeviceCheckPassed = CommonUtilities.isDeviceCheckPassed();
            if (isDeviceCheckPassed == true) {
                // Runs on the main thread before the task starts, so the background parsing
                // appends to empty lists instead of duplicating rows from the previous load.
                featureClear();
                // Instantiate the Load Event Detail AsyncTask class
                LoadEventDetailTask aLoadEventDetailTask = new LoadEventDetailTask(actionGetEventDetail, token, eventId, userRole);
                // Call Load Event Detail AsyncTask class to execute
                aLoadEventDetailTask.execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String string = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), string, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String string = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), string, false);
        }
    }

    /**
     * Empties every list the detail parser fills. The adapters keep references to these same
     * lists, so clearing them also empties what those adapters would show.
     */
    private void featureClear(){
        // The size checks only skip clear on lists that are already empty.
        if(participants.size() > 0){
            participants.clear();
        }
        if(participantPreview.size() > 0){
            participantPreview.clear();
        }
        if(attachmentItems.size() > 0){
            attachmentItems.clear();
        }
        if(galleryImages.size() > 0){
            galleryImages.clear();
        }
        if(galleryImageUrls.size() > 0){
            galleryImageUrls.clear();
        }
        if(noticeItems.size() > 0){
            noticeItems.clear();
        }
        if(noticePreview.size() > 0){
            noticePreview.clear();
        }
        if(noticeAttachments.size() > 0){
            noticeAttachments.clear();
        }
        if(inquiryItems.size() > 0){
            inquiryItems.clear();
        }
        if(inquiryReplies.size() > 0){
            inquiryReplies.clear();
        }
    }

    /**
     * Sends the user's answer, "JOIN" or "NOT_JOIN", through RespondEventTask using the same
     * network and device guard as the other requests.
     */
    private void respondEvent(String requestedAction) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            boolean isDeviceCheckPassed = CommonUtilities.isDeviceCheckPassed();
            if (isDeviceCheckPassed == true) {
                // Instantiate the Respond Event AsyncTask class
                RespondEventTask aRespondEventTask = new RespondEventTask(actionResponseEvent, token, eventId, requestedAction);
                // Call Respond Event AsyncTask class to execute
                aRespondEventTask.execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String string = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), string, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String string = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), string, false);
        }
    }

    /**
     * Called from LoadEventDetailTask.doInBackground for each gallery entry, so it runs on the
     * background thread where a blocking image load is allowed.
     */
    private void addGalleryImage(String image) {
        // Reset first so a skipped empty URL does not leave the previous image in the field.
        currentBitmap = null;
        // Empty URLs add nothing to either list, which keeps galleryImages and galleryImageUrls
        // the same length.
        if(!image.isEmpty()){
            DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
            optionsBuilder.considerExifParams(true);
            optionsBuilder.cacheOnDisk(true);
            optionsBuilder.cacheInMemory(true);
            DisplayImageOptions options = optionsBuilder.build();
            // loadImageSync blocks until the image is fetched or read from cache. EXIF orientation
            // is applied, and disk and memory caching let later loads reuse the image.
            currentBitmap = imageLoader.loadImageSync(image, options);
            HashMap<String, Object> mapImage = new HashMap<String, Object>();
            mapImage.put("image", currentBitmap);
            galleryImages.add(mapImage);

            // Added right after the bitmap entry so both lists stay index-aligned for
            // openGalleryViewer.
            HashMap<String, Object> mapImageUrls = new HashMap<String, Object>();
            mapImageUrls.put("image", image);
            galleryImageUrls.add(mapImageUrls);
        }
    }

    /**
     * Explains why a response cannot be made. status is "EXPIRED", "CANCELLED", "STARTED" or
     * "REG"; any other value leaves the message empty.
     */
    private void showResponseBlockedDialog(String status){
        //----------------------------------Alert Dialog------------------------------------------
        ViewGroup testGroup = null;
        // Inflated without a parent because AlertDialog.Builder.setView attaches the view itself.
        View viewInflated = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, testGroup);

        //Now we need an AlertDialog.Builder object
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        //Now set the custom view to alert dialog
        builder.setView(viewInflated);
        // Not cancelable, so the OK button, which also reloads the event, is the only way out.
        builder.setCancelable(false);

        // Declare xml reference for Layout inflated
        LinearLayout rootLayout = (LinearLayout) viewInflated.findViewById(R.id.layout_root);
        ImageView iconImage = (ImageView) viewInflated.findViewById(R.id.img_icon);
        Button dialogOkButton = (Button) viewInflated.findViewById(R.id.btn_ok);
        TextView messageLayout = (TextView) viewInflated.findViewById(R.id.tv_msg);

        // Any exception while filling the text is logged and the dialog still opens with whatever
        // was set.
        try{
            String dialogMsg = "";
            iconImage.setImageResource(R.drawable.icon_alert);

            if(status.equalsIgnoreCase("EXPIRED")){
                dialogMsg = getResources().getString(R.string.txt_unable_to_response_event_expired);
            } else if(status.equals("CANCELLED")){
                dialogMsg = getResources().getString(R.string.txt_unable_to_response_event_cancelled);
            } else if(status.equalsIgnoreCase("STARTED")){
                dialogMsg = getResources().getString(R.string.txt_unable_to_response_event_started);
            } else if (status.equalsIgnoreCase("REG")){
                dialogMsg = getResources().getString(R.string.txt_unable_to_response_reg_closed);
            }

            // Residents also get a line asking them to contact the management team; admins see
            // only the reason.
            if(!isAdmin){
                dialogMsg = dialogMsg + " " + getResources().getString(R.string.txt_contact_management_team_for_further_assistancce);
            }

            messageLayout.setText(dialogMsg);
        }catch (Exception e){
            Log.e("EventDetailsFragment", "" + e.getMessage());
        }

        // Kept in currentDialog so the button listener can dismiss it.
        currentDialog = builder.create();
        // Transparent window background so only the custom layout's own shape is visible.
        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog.show();

        // OK button click listener
        dialogOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDialog.dismiss();
                // Reloads after dismissal so the screen reflects the state that blocked the
                // response.
                loadEventDetail(eventId);
            }
        });
    }

    /**
     * Looks up every view used elsewhere and finishes by starting the event load. The load must
     * come last because onPostExecute writes into these fields.
     */
    public void bindViews(View view) {
        // Declare xml reference for Button
        navigateBackButton = (ImageButton) view.findViewById(R.id.img_navigate_back);

        // Declare xml reference for TextView
        hostNameText = (TextView) view.findViewById(R.id.tv_host_name);

        // Declare xml reference for Layout
        LinearLayout rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
        cancelEventLayout = (LinearLayout) view.findViewById(R.id.ll_cancel_event);
        eventCancelledLayout = (LinearLayout) view.findViewById(R.id.ll_event_cancelled);
        registrationClosedLayout = (LinearLayout) view.findViewById(R.id.ll_registration_closed);
        joinNotJoinLayout = (LinearLayout) view.findViewById(R.id.ll_join_not_join);
        participantTitleLayout = (LinearLayout) view.findViewById(R.id.ll_participant_title);
        participantsLayout = (LinearLayout) view.findViewById(R.id.ll_participants_contents);
        hasParticipantLayout = (LinearLayout) view.findViewById(R.id.ll_has_participant);
        noParticipantLayout = (LinearLayout) view.findViewById(R.id.ll_no_participant);
        detailsTitleLayout = (LinearLayout) view.findViewById(R.id.ll_details_title);
        detailsLayout = (LinearLayout) view.findViewById(R.id.ll_details_contents);
        LinearLayout dateLayout = (LinearLayout) view.findViewById(R.id.ll_date);
        LinearLayout venueLayout = (LinearLayout) view.findViewById(R.id.ll_venue);
        registrationPeriodLayout = (LinearLayout) view.findViewById(R.id.ll_registration_period);
        registrationFeeLayout = (LinearLayout) view.findViewById(R.id.ll_registration_fee);
        descriptionLayout = (LinearLayout) view.findViewById(R.id.ll_description);
        remarkLayout = (LinearLayout) view.findViewById(R.id.ll_remark);
        attachmentLayout = (LinearLayout) view.findViewById(R.id.ll_attachment);
        lastUpdatedLayout = (LinearLayout) view.findViewById(R.id.ll_last_updated);
        galleryTitleLayout = (LinearLayout) view.findViewById(R.id.ll_gallery_title);
        galleryLayout = (LinearLayout) view.findViewById(R.id.ll_gallery_contents);
        noGalleryLayout = (LinearLayout) view.findViewById(R.id.ll_no_gallery);
        noticeTitleLayout = (LinearLayout) view.findViewById(R.id.ll_notice_title);
        noticeLayout = (LinearLayout) view.findViewById(R.id.ll_notice_contents);
        hasNoticeLayout = (LinearLayout) view.findViewById(R.id.ll_has_notice);
        noNoticeLayout = (LinearLayout) view.findViewById(R.id.ll_no_notice);
        inquiryTitleLayout = (LinearLayout) view.findViewById(R.id.ll_inquiry_title);
        inquiryLayout = (LinearLayout) view.findViewById(R.id.ll_inquiry_contents);
        noInquiryLayout = (LinearLayout) view.findViewById(R.id.ll_no_inquiry);
        joiningWithdrawLayout = (RelativeLayout) view.findViewById(R.id.rl_joining_withdraw);
        notJoiningJoinLayout = (RelativeLayout) view.findViewById(R.id.rl_not_joining_join);
        hasGalleryLayout = (RelativeLayout) view.findViewById(R.id.rl_has_gallery);

        // Declare xml reference for ImageView
        editDetailsButton = (ImageView) view.findViewById(R.id.iv_edit_details);
        editGalleryButton = (ImageView) view.findViewById(R.id.iv_edit_gallery);
        addNoticeButton = (ImageView) view.findViewById(R.id.iv_add_notice);
        addInquiryButton = (ImageView) view.findViewById(R.id.iv_add_inquiry);

        participantsVertIndicator = (ImageView) view.findViewById(R.id.iv_indicator_vert_participants);
        participantsHorzIndicator = (ImageView) view.findViewById(R.id.iv_indicator_horz_participants);
        detailsVertIndicator = (ImageView) view.findViewById(R.id.iv_indicator_vert_details);
        detailsHorzIndicator = (ImageView) view.findViewById(R.id.iv_indicator_horz_details);
        galleryVertIndicator = (ImageView) view.findViewById(R.id.iv_indicator_vert_gallery);
        galleryHorzIndicator = (ImageView) view.findViewById(R.id.iv_indicator_horz_gallery);
        noticeVertIndicator = (ImageView) view.findViewById(R.id.iv_indicator_vert_notice);
        noticeHorzIndicator = (ImageView) view.findViewById(R.id.iv_indicator_horz_notice);
        inquiryVertIndicator = (ImageView) view.findViewById(R.id.iv_indicator_vert_inquiry);
        inquiryHorzIndicator = (ImageView) view.findViewById(R.id.iv_indicator_horz_inquiry);

        // Declare xml reference for Button
        cancelEventButton = (Button) view.findViewById(R.id.btn_cancel_event);
        joinButton = (Button) view.findViewById(R.id.btn_join);
        notJoinButton = (Button) view.findViewById(R.id.btn_not_join);
        withdrawButton = (Button) view.findViewById(R.id.btn_withdraw);
        joinFromWithdrawButton = (Button) view.findViewById(R.id.btn_join_from_withdraw);
        addGalleryButton = (Button) view.findViewById(R.id.btn_add_gallery);
        addNoticeBtn = (Button) view.findViewById(R.id.btn_add_notice);
        addInquiryBtn = (Button) view.findViewById(R.id.btn_add_inquiry);

        // Declare xml reference for TextView
        eventCancelledText = (TextView) view.findViewById(R.id.tv_event_cancelled);
        registrationClosedText = (TextView) view.findViewById(R.id.tv_registration_closed);
        viewAllParticipantsText = (TextView) view.findViewById(R.id.tv_view_all_participants);
        viewAllNoticeText = (TextView) view.findViewById(R.id.tv_view_all_notice);
        eventDateText = (TextView) view.findViewById(R.id.tv_event_date);
        eventTimeText = (TextView) view.findViewById(R.id.tv_event_time);
        recurringDetailsText = (TextView) view.findViewById(R.id.tv_recurring_details);
        venueText = (TextView) view.findViewById(R.id.tv_venue);
        registrationPeriodText = (TextView) view.findViewById(R.id.tv_registration_period);
        registrationFeeText = (TextView) view.findViewById(R.id.tv_registration_fee);
        descriptionText = (TextView) view.findViewById(R.id.tv_description);
        remarkText = (TextView) view.findViewById(R.id.tv_remark);
        lastUpdatedText = (TextView) view.findViewById(R.id.tv_last_updated);
        pageCountText = (TextView) view.findViewById(R.id.tv_page_count);
        participantTitleText = (TextView) view.findViewById(R.id.tv_participant_title);

        // Declare xml reference for RecyclerView
        participantsList = (RecyclerView) view.findViewById(R.id.rv_participants);
        attachmentList = (RecyclerView) view.findViewById(R.id.rv_attachment);
        noticeList = (RecyclerView) view.findViewById(R.id.rv_notice);
        inquiryList = (RecyclerView) view.findViewById(R.id.rv_inquiry);

        // Declare xml reference for ProgressBar
        galleryProgress = (ProgressBar) view.findViewById(R.id.pb_gallery);

        // Declare xml reference for ViewPager
        galleryPager = (ViewPager) view.findViewById(R.id.vp_gallery);

        // Set nested scrolling enabled or disabled
        participantsList.setNestedScrollingEnabled(false);
        attachmentList.setNestedScrollingEnabled(false);
        noticeList.setNestedScrollingEnabled(false);
        inquiryList.setNestedScrollingEnabled(false);

        // Starts the first load of the event; the task completes asynchronously, after
        // onCreateView has also run setClickListeners.
        loadEventDetail(eventId);
    }

    /**
     * Runs before onCreateView, so the token, role and event id are ready when bindViews starts
     * the first request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The single loading dialog shown by every task in this fragment.
        loadingDialog = new ProgressDialog(getActivity());
        // Preferences that remember whether the storage permission was already requested
        prefs = getActivity().getPreferences(Context.MODE_PRIVATE);

        // The session supplies token, user type and user id; the name, condo and company ids read
        // below are not used further here.
        userSession = new SessionManager(getActivity().getApplicationContext());
        // Login check happens before the user details are read.
        userSession.checkLogin();
        HashMap<String, String> user = userSession.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        String userName = user.get("username");
        String condoId = user.get("condoid");
        String companyId = user.get("companyid");

        Log.d("EventDetailsFragment", "usertype: " + userType);
        // Maps session user types to the server's sType role: "RESIDENT" and "RESIDENTOWNER"
        // become resident, "STAFF" and "OWNER" become admin. A missing or other type keeps the
        // resident defaults.
        if(userType != null && !userType.isEmpty()){
            if(userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")){
                userRole = "RESIDENT";
                isAdmin = false;
            } else if(userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")){
                userRole = "ADMIN";
                isAdmin = true;
            }
        }

        // Contains the bundle data
        Bundle bundle = getArguments();
        // Without arguments, eventId stays empty and eventIdNumber stays 0.
        if (bundle != null) {
            // Get Data from bundle data
            fromFragment = bundle.getString("FRAGMENT_FROM");
            fromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            eventId = bundle.getString("EventId");
            // Throws if EventId is missing or not a plain integer, for example "12a".
            eventIdNumber = Integer.parseInt(eventId);
            Log.d("EventDetailsFragment", "bundle: " + bundle + fromFragment);
        }

        settingsStore = new AccountSettingManager(getActivity().getApplicationContext());
        // Loads the stored account settings snapshot for this session.
        settingsStore.getSettingsSnapshot();

        // All three conditions must hold before editing is turned off: the policy format was
        // checked, the policy map is not empty, and the NEIGHBOUR_MANAGE_EVENT entry is not
        // allowed.
        if(CommonUtilities.isFormatChecked && !CommonUtilities.adPolicyMap.isEmpty()
                && !CommonUtilities.adPolicyMap.get("NEIGHBOUR_MANAGE_EVENT").isAllowed()){
            canEditContent = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_event_details, container, false);

        // Order matters: bindViews assigns the view fields and starts the load, and
        // setClickListeners then attaches listeners to those same fields.
        bindViews(rootView);
        setClickListeners();

        return rootView;
    }

    /**
     * Instead of answering at once, it first re-fetches the event so the decision about blocking
     * or confirming uses the server's current status and dates.
     */
    private void validateResponse(String eventId, String requestedAction) {
        // Same network and device guard as the other request methods.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            boolean isDeviceCheckPassed = CommonUtilities.isDeviceCheckPassed();
            if (isDeviceCheckPassed == true) {
                // Reload the event state before the requested action is confirmed
                ValidateResponseTask aValidateResponseTask = new ValidateResponseTask(actionGetEventDetail, token, eventId, userRole, requestedAction);
                // The requested action is carried into ValidateResponseTask and used only after
                // the response arrives.
                aValidateResponseTask.execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String string = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), string, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String string = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), string, false);
        }
    }

    /**
     * Sends the cancel request for the event. A failure shows the cancel error dialog; a success
     * reloads the event.
     */
    private class CancelEventTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task instance creates its own client, but writes its parameters into the fragment's
         * shared requestParams.
         */
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;
        private final String eventId;

        /**
         * Keeps its own copies of action, token and eventId so later changes to the fragment
         * fields do not affect a running request.
         */
        CancelEventTask(String action, String token, String eventId) {
            this.action = action;
            this.token = token;
            this.eventId = eventId;
        }

        /**
         * Runs on a background thread and only records the outcome in the shared fields; every UI
         * change waits for onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Add your data
            requestParams.putString("sAction", action);
            // The cancel request carries no sType value of its own.
            requestParams.putString("sToken", token);
            requestParams.putString("iEventId", eventId);

            // Get data from the defined url
            responseData = apiClient.send(requestParams);

            // Store the response status
            requestSucceeded = Boolean.parseBoolean(responseData.get("success").toString());

            // Store the response error message if exists
            errorMessage = responseData.get("error").toString();

            // Log the responseData string for debug purpose
            Log.d("RESPONSE", String.valueOf(responseData));

            // Failures are only logged here; onPostExecute decides what the user sees.
            if (requestSucceeded == false) {
                Log.e("EventDetailsFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        /**
         * Runs on the main thread before the request starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Show progress dialog
            loadingDialog.setCancelable(false);
            // The transparent window background lets the custom indicator layout show without the
            // default dialog frame.
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            loadingDialog.show();
            // setContentView comes after show because the progress dialog builds its default
            // content when it is first shown, which would replace a layout set earlier.
            loadingDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismissed before any result dialog appears, so two modal dialogs are never stacked.
            loadingDialog.dismiss();

            Log.d("EventDetailsFragment", "status: " + requestSucceeded);

            // requestSucceeded was parsed from the "success" value with Boolean.parseBoolean, so
            // only a case-insensitive "true" counts as success.
            if (requestSucceeded == false) {
                showFileError("CANCEL");
            } else {
                // Reloads with the task's own eventId copy so the screen reflects the
                // cancellation.
                loadEventDetail(eventId);
            }
        }
    }

    /**
     * Re-fetches the event detail before a join, decline, withdraw or cancel. It parses only the
     * status, date and registration fields, then shows either a blocked-response dialog or the
     * confirmation dialog.
     */
    private class ValidateResponseTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;
        private final String eventId;
        private final String responseType;
        private final String requestedAction;

        /**
         * responseType receives the fragment's userRole and is sent as sType; requestedAction is
         * not sent and is used only in onPostExecute.
         */
        ValidateResponseTask(String action, String token, String eventId, String responseType, String requestedAction) {
            this.action = action;
            this.token = token;
            this.eventId = eventId;
            this.responseType = responseType;
            this.requestedAction = requestedAction;
        }

        /**
         * Parses on the background thread into the shared fragment fields that onPostExecute
         * reads.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Add your data
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iEventId", eventId);
            // Same four parameters as the full detail load, so the server returns the same data
            // shape.
            requestParams.putString("sType", responseType);

            // Get data from the defined url
            responseData = apiClient.send(requestParams);

            // Store the response status
            requestSucceeded = Boolean.parseBoolean(responseData.get("success").toString());

            // Store the response error message if exists
            errorMessage = responseData.get("error").toString();

            // Log the responseData string for debug purpose
            Log.d("RESPONSE", String.valueOf(responseData));

            // Parsing happens only when the server reported success.
            if (requestSucceeded == true) {
                try {
                    // A reference comparison that holds because validateResponse passes the
                    // actionGetEventDetail field itself.
                    if (action == actionGetEventDetail) {
                        // The "data" value is parsed as a JSON array of event objects.
                        eventArray = new JSONArray(responseData.get("data").toString());

                        // If the array held several objects, the last one's values would remain in
                        // the fields.
                        for (int i = 0; i < eventArray.length(); i++) {
                            JSONObject objVisitor = eventArray.getJSONObject(i);

                            // detailArray is also read by the edit button, so a validation
                            // refreshes what that button forwards.
                            detailArray = new JSONArray(objVisitor.get("Detail").toString());

                            for (int x = 0; x < detailArray.length(); x++) {
                                JSONObject objDetail = detailArray.getJSONObject(x);
                                // getString throws JSONException when a key is absent, which skips
                                // the rest of the parsing.
                                eventStatus = objDetail.getString("eventStatus");
                                eventType = objDetail.getString("eventType");
                                eventStartDate = objDetail.getString("eventStartDate");
                                eventStartTime = objDetail.getString("eventStartTime");
                                eventEndDate = objDetail.getString("eventEndDate");
                                eventEndTime = objDetail.getString("eventEndTime");
                                recurringDetail = objDetail.getString("recurringDetail");
                                requiredReg = objDetail.getString("requiredReg");
                                regStart = objDetail.getString("regStart");
                                regEnd = objDetail.getString("regEnd");
                            }
                        }
                    }
                } catch (JSONException e) {
                    // On malformed JSON the fields keep whatever was parsed before the failure,
                    // and onPostExecute still runs with requestSucceeded true.
                    e.printStackTrace();
                    Log.d("EventDetailsFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("EventDetailsFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        /**
         * Same loading dialog handling as the other tasks.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Show progress dialog
            loadingDialog.setCancelable(false);
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            loadingDialog.show();
            loadingDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismissed before a blocked or confirmation dialog can appear.
            loadingDialog.dismiss();

            Log.d("EventDetailsFragment", "status: " + requestSucceeded);

            // With a failed request, no dialog follows and the tap has no visible result beyond
            // the loading indicator.
            if (requestSucceeded == true) {
                try {
                    // The server sends dates as dd-MMM-yyyy and times as hh:mm a with English
                    // month and AM/PM names, so Locale.ENGLISH keeps parsing independent of the
                    // device language.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                    SimpleDateFormat parseDateTimeFormat = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);

                    // These default to the current moment, which is the value a missing optional
                    // field keeps.
                    Date parsedStartDate = new Date();
                    Date parsedEndDate = new Date();
                    Date parsedRegStart = new Date();
                    Date parsedRegEnd = new Date();
                    Date parsedEventStartTime = new Date();
                    Date parsedEventEndTime = new Date();
                    // Builds parseable date-time strings by joining a date and a time with ", " to
                    // match parseDateTimeFormat.
                    String eventStartDateTime = eventStartDate + ", " + eventStartTime;
                    String eventEndDateTime = eventStartDate + ", " + eventEndTime;

                    // Parses in order; the first ParseException stops the rest, and the later
                    // dates keep their current-time defaults.
                    try {
                        // The start date is required: it is parsed without an emptiness check.
                        parsedStartDate = dateFormat.parse(eventStartDate);

                        // Empty optional fields are not parsed, which avoids a ParseException on
                        // "".
                        if(!eventEndDate.isEmpty()){
                            parsedEndDate = dateFormat.parse(eventEndDate);
                        }

                        if(!regStart.isEmpty()){
                            parsedRegStart = dateFormat.parse(regStart);
                        }

                        if(!regEnd.isEmpty()){
                            parsedRegEnd = dateFormat.parse(regEnd);
                        }

                        // Times are parsed together with the start date so they can be compared
                        // with the current moment.
                        if(!eventStartTime.isEmpty()){
                            parsedEventStartTime = parseDateTimeFormat.parse(eventStartDateTime);
                        }

                        if(!eventEndTime.isEmpty()){
                            parsedEventEndTime = parseDateTimeFormat.parse(eventEndDateTime);
                        }
                    } catch (ParseException ex){
                        ex.printStackTrace();
                    }

                    // Recurring events are compared by date only; single events by full date and
                    // time.
                    if (eventType.equalsIgnoreCase("RECURRING")) {
                        isRecurring = true;
                    } else {
                        isRecurring = false;
                    }

                    // Only "Y", in any case, means registration is required.
                    if (requiredReg.equalsIgnoreCase("Y")) {
                        isRegRequired = true;
                    } else {
                        isRegRequired = false;
                    }

                    // Formatting and re-parsing the current moment drops its time of day, giving
                    // midnight today, which compares fairly with the date-only values parsed
                    // above.
                    Date currentDate = dateFormat.parse(dateFormat.format(new Date()));
                    // Full current moment, used for single events whose start and end include a
                    // time.
                    Date currentDateTime = new Date();

                    // Maps the one-letter status to exactly one of the three flags; any other
                    // letter leaves them unchanged.
                    if (eventStatus.equalsIgnoreCase("A")) {
                        isActive = true;
                        isExpired = false;
                        isCancelled = false;
                    } else if (eventStatus.equalsIgnoreCase("I")) {
                        isExpired = true;
                        isActive = false;
                        isCancelled = false;
                    } else if (eventStatus.equalsIgnoreCase("C")) {
                        isCancelled = true;
                        isActive = false;
                        isExpired = false;
                    }

                    // Only active events are evaluated further; for expired or cancelled events no
                    // dialog is shown from here.
                    if(isActive){
                        // For a recurring event, today counts as happening from the start date
                        // through the end date inclusive. For example, today equal to the end date
                        // makes the last comparison zero, so the outer condition is false and
                        // isHappening becomes true.
                        if(isRecurring){
                            if((currentDate.compareTo(parsedStartDate) <= 0 && currentDate.compareTo(parsedStartDate) != 0
                                    || currentDate.compareTo(parsedEndDate) >= 0) && currentDate.compareTo(parsedEndDate) != 0){
                                isHappening = false;
                            } else {
                                isHappening = true;
                            }
                        } else {
                            // Not happening only when now is strictly before the start time or
                            // strictly after the end time; being exactly on either boundary counts
                            // as happening.
                            if(currentDateTime.compareTo(parsedEventStartTime) <= 0 && currentDateTime.compareTo(parsedEventStartTime) != 0
                                    || currentDateTime.compareTo(parsedEventEndTime) >= 0 && currentDateTime.compareTo(parsedEventEndTime) != 0){
                                isHappening = false;
                            } else {
                                isHappening = true;
                            }
                        }

                        // Without required registration, registration is never treated as closed.
                        if(isRegRequired){
                            // Closed only once today is strictly after the registration end date:
                            // on the end date itself compareTo returns 0 and registration stays
                            // open, and one day later it returns a positive value and isRegClosed
                            // becomes true.
                            if(currentDate.compareTo(parsedRegEnd) > 0){
                                isRegClosed = true;
                            } else {
                                isRegClosed = false;
                            }
                        } else {
                            isRegClosed = false;
                        }

                        // Logs the four flags that decide the outcome below.
                        Log.d("EventDetailsFragment", "Response click: \n" +
                                "isEventExpired[" + isExpired + "]\n" +
                                "isEventCancelled[" + isCancelled + "]\n" +
                                "isEventHappening[" + isHappening + "]\n" +
                                "isRegClosed[" + isRegClosed + "]");

                        // Checked in priority order, so a started event reports "STARTED" even if
                        // registration is also closed. Inside the active branch isExpired and
                        // isCancelled were just cleared, so the outcome comes from isHappening,
                        // isRegClosed, or the confirmation dialog.
                        if(isExpired){
                            // Display no longer to response dialog
                            showResponseBlockedDialog("EXPIRED");
                        } else if(isCancelled){
                            // Display no longer to response dialog
                            showResponseBlockedDialog("CANCELLED");
                        } else if(isHappening){
                            // Display no longer to response dialog
                            showResponseBlockedDialog("STARTED");
                        } else if(isRegClosed){
                            // Display no longer to response dialog
                            if(!requestedAction.equalsIgnoreCase("WITHDRAW") && !requestedAction.equalsIgnoreCase("CANCEL")){
                                // With registration closed, only joining or declining are blocked;
                                // for "WITHDRAW" or "CANCEL" neither this dialog nor the
                                // confirmation dialog is shown.
                                showResponseBlockedDialog("REG");
                            }
                        } else {
                            // Continue process for join, not join, withdraw and cancel
                            // Show respond confirmation dialog
                            showConfirmDialog(requestedAction);
                        }
                    }
                } catch (Exception e) {
                    // Any exception while deciding, such as a null field from failed parsing, is
                    // printed and no dialog appears.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches the full event and rebuilds the whole screen: participants, details, attachments,
     * gallery, notices and inquiries. Started by loadEventDetail after featureClear has emptied
     * the lists it fills.
     */
    private class LoadEventDetailTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;
        private final String eventId;
        private final String userRole;

        /**
         * userRole is sent as sType, so residents and admins may receive different views of the
         * same event.
         */
        LoadEventDetailTask(String action, String token, String eventId, String userRole) {
            this.action = action;
            this.token = token;
            this.eventId = eventId;
            this.userRole = userRole;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Add your data
            requestParams.putString("sAction", action);
            // These keys go into the shared requestParams object that every task in this fragment
            // uses.
            requestParams.putString("sToken", token);
            requestParams.putString("iEventId", eventId);
            requestParams.putString("sType", userRole);

            // Get data from the defined url
            responseData = apiClient.send(requestParams);

            // Store the response status
            requestSucceeded = Boolean.parseBoolean(responseData.get("success").toString());

            // Store the response error message if exists
            errorMessage = responseData.get("error").toString();

            // Log the responseData string for debug purpose
            Log.d("RESPONSE", String.valueOf(responseData));

            // When the request fails, nothing is parsed and onPostExecute leaves the screen as it
            // was.
            if (requestSucceeded == true) {
                try {
                    // Reference comparison with the field passed by loadEventDetail.
                    if (action == actionGetEventDetail) {
                        // The "data" value is parsed as a JSON array of event objects.
                        eventArray = new JSONArray(responseData.get("data").toString());

                        // Each section below is parsed from the same event object. If the array
                        // held several objects, the lists would collect entries from all of them
                        // while the scalar fields kept the last one's values.
                        for (int i = 0; i < eventArray.length(); i++) {
                            JSONObject objVisitor = eventArray.getJSONObject(i);

                            // Kept as raw text for the full participant screen.
                            participantsJson = objVisitor.getString("Participant");

                            // A JSON null reaches getString as the text "null", which means there
                            // are no participants to parse.
                            if(!participantsJson.equalsIgnoreCase("null")){
                                JSONArray participantArray = new JSONArray(objVisitor.get("Participant").toString());
                                for (int y = 0; y < participantArray.length(); y++) {
                                    JSONObject objParticipant = participantArray.getJSONObject(y);
                                    // Every participant must carry all six keys, or getString
                                    // throws and the rest of the response is skipped.
                                    participantName = objParticipant.getString("name");
                                    participantGender = objParticipant.getString("gender");
                                    participantMobile = objParticipant.getString("mobile");
                                    participantEmail = objParticipant.getString("email");
                                    participantPhoto = objParticipant.getString("photo");
                                    participantUnit = objParticipant.getString("unit");

                                    // The same map goes into both lists, so the preview shares
                                    // entries with the full list.
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    map.put("participantName", participantName);
                                    map.put("participantGender", participantGender);
                                    map.put("participantMobile", participantMobile);
                                    map.put("participantEmail", participantEmail);
                                    map.put("participantPhoto", participantPhoto);
                                    map.put("participantUnit", participantUnit);
                                    participants.add(map);

                                    // Only the first five are copied to the preview; with eight
                                    // participants, participants holds eight and
                                    // participantPreview holds five.
                                    if(participantPreview.size() < 5){
                                        participantPreview.add(map);
                                    }
                                }
                            }

                            Log.d("EventDetailsFragment", "participant list (" + participants.size() + "): " + participants);
                            Log.d("EventDetailsFragment", "participant list max five (" + participantPreview.size() + "): " + participantPreview);

                            // Also kept in detailArray for the edit screen.
                            detailArray = new JSONArray(objVisitor.get("Detail").toString());

                            // One detail object is expected; with several, the last one's values
                            // win.
                            for (int x = 0; x < detailArray.length(); x++) {
                                JSONObject objDetail = detailArray.getJSONObject(x);
                                // createdId is compared with the session user id to decide
                                // ownership.
                                createdById = objDetail.getString("createdId");
                                eventName = objDetail.getString("eventName");
                                eventDesc = objDetail.getString("eventDesc");
                                eventVenue = objDetail.getString("eventVenue");
                                eventRemark = objDetail.getString("eventRemark");
                                eventType = objDetail.getString("eventType");
                                eventPhoto = objDetail.getString("eventPhoto");
                                eventStatus = objDetail.getString("eventStatus");
                                eventStartDate = objDetail.getString("eventStartDate");
                                eventStartTime = objDetail.getString("eventStartTime");
                                eventEndDate = objDetail.getString("eventEndDate");
                                eventEndTime = objDetail.getString("eventEndTime");
                                modifiedTime = objDetail.getString("modifiedtime");
                                createdTime = objDetail.getString("createdtime");
                                recurringDetail = objDetail.getString("recurringDetail");
                                requiredReg = objDetail.getString("requiredReg");
                                regStart = objDetail.getString("regStart");
                                regEnd = objDetail.getString("regEnd");
                                requiredFee = objDetail.getString("requiredFee");
                                currency = objDetail.getString("currency");
                                amount = objDetail.getString("amount");
                                joined = objDetail.getString("joined");
                            }

                            // Raw attachment text, checked again by the edit button.
                            attachmentsJson = objVisitor.getString("Attachment");

                            // attachmentArray is reassigned only when attachments exist, so after
                            // a load without attachments it still refers to an earlier load's
                            // array, which the edit button then ignores.
                            if(!attachmentsJson.equalsIgnoreCase("null")) {
                                attachmentArray = new JSONArray(objVisitor.get("Attachment").toString());

                                // Each attachment becomes a map with id, name, type and URL, read
                                // by AttachmentAdapter.
                                for (int y = 0; y < attachmentArray.length(); y++) {
                                    JSONObject objAttachments = attachmentArray.getJSONObject(y);
                                    attachmentId = objAttachments.getString("attachmentid");
                                    attachmentName = objAttachments.getString("attachmentname");
                                    attachmentUrl = objAttachments.getString("attachment");
                                    attachmentType = objAttachments.getString("attachmenttype");

                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    map.put("attachmentId", attachmentId);
                                    map.put("attachmentName", attachmentName);
                                    map.put("attachmentType", attachmentType);
                                    map.put("attachmentUrl", attachmentUrl);
                                    attachmentItems.add(map);
                                }
                            }
                            Log.d("EventDetailsFragment", "attchment list (" + attachmentItems.size() + "): " + attachmentItems);

                            // Raw gallery text, forwarded to the gallery editor.
                            galleryJson = objVisitor.getString("Gallery");

                            // Only the attachment URL of each gallery entry is used to build the
                            // pager; id, name and type are read but not stored.
                            if (!galleryJson.equalsIgnoreCase("null")) {
                                JSONArray galleryArray = new JSONArray(objVisitor.get("Gallery").toString());
                                for (int y = 0; y < galleryArray.length(); y++) {
                                    JSONObject objGallery = galleryArray.getJSONObject(y);
                                    galleryAttachmentId = objGallery.getString("attachmentid");
                                    galleryAttachmentName = objGallery.getString("attachmentname");
                                    galleryAttachment = objGallery.getString("attachment");
                                    galleryAttachmentType = objGallery.getString("attachmenttype");

                                    // Downloads each image synchronously here, so the load takes
                                    // longer with each gallery image and the loading dialog stays
                                    // up until all are fetched.
                                    addGalleryImage(galleryAttachment);
                                }
                            }

                            Log.d("EventDetailsFragment", "gallery list (" + galleryImages.size() + "): " + galleryImages);
                            Log.d("EventDetailsFragment", "gallery list in string (" + galleryImageUrls.size() + "): " + galleryImageUrls);

                            // Notice entries may carry their own attachment arrays, parsed one
                            // level deeper.
                            noticeJson = objVisitor.getString("Notice");

                            // A "null" value means there are no notices, and the notice section
                            // shows its empty state.
                            if (!noticeJson.equalsIgnoreCase("null")) {
                                JSONArray noticeArray = new JSONArray(objVisitor.get("Notice").toString());
                                for (int y = 0; y < noticeArray.length(); y++) {
                                    JSONObject objNotice = noticeArray.getJSONObject(y);
                                    noticeId = objNotice.getString("noticeId");
                                    noticeName = objNotice.getString("name");
                                    noticeGender = objNotice.getString("gender");
                                    noticePhoto = objNotice.getString("photo");
                                    noticeMessage = objNotice.getString("message");
                                    noticeCreatedTime = objNotice.getString("createdtime");

                                    // Each notice's "attachment" value is checked for "null" the
                                    // same way as the top-level sections.
                                    noticeAttachmentsJson = objNotice.getString("attachment");
                                    // A new list per notice, so the map built below keeps its own
                                    // attachments rather than a list shared by all notices.
                                    noticeAttachments = new ArrayList<HashMap<String, Object>>();

                                    // Each notice attachment is stored with the same keys as event
                                    // attachments, so AttachmentAdapter can render both.
                                    if (!noticeAttachmentsJson.equalsIgnoreCase("null")) {
                                        JSONArray attachmentsArray = new JSONArray(objNotice.get("attachment").toString());
                                        for (int z = 0; z < attachmentsArray.length(); z++) {
                                            JSONObject objAttachments = attachmentsArray.getJSONObject(z);
                                            noticeAttachmentId = objAttachments.getString("attachmentid");
                                            noticeAttachmentName = objAttachments.getString("attachmentname");
                                            noticeAttachmentUrl = objAttachments.getString("attachment");
                                            noticeAttachmentType = objAttachments.getString("attachmenttype");

                                            HashMap<String, Object> item = new HashMap<String, Object>();
                                            item.put("attachmentId", noticeAttachmentId);
                                            item.put("attachmentName", noticeAttachmentName);
                                            item.put("attachmentUrl", noticeAttachmentUrl);
                                            item.put("attachmentType", noticeAttachmentType);
                                            noticeAttachments.add(item);
                                        }
                                    }
                                    Log.d("EventDetailsFragment", "Notice attachment list (" + noticeAttachments.size() + "): " + noticeAttachments);

                                    // The keys of this map are the ones NoticeAdapter reads,
                                    // including "noticetName" and "noticeCreatedtime" exactly as
                                    // spelled.
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    map.put("noticeId", noticeId);
                                    map.put("noticetName", noticeName);
                                    map.put("noticeGender", noticeGender);
                                    map.put("noticePhoto", noticePhoto);
                                    map.put("noticeMessage", noticeMessage);
                                    map.put("noticeCreatedtime", noticeCreatedTime);

                                    // hasAttachment "N" means no "attachments" entry is stored;
                                    // "Y" means the list is present even if the server array was
                                    // empty.
                                    if(noticeAttachmentsJson.equalsIgnoreCase("null")){
                                        map.put("hasAttachment", "N");
                                    } else {
                                        map.put("hasAttachment", "Y");
                                        map.put("attachments", noticeAttachments);
                                    }
                                    // Notices keep the server's order.
                                    noticeItems.add(map);

                                    // Only the first notice goes into the preview shown on this
                                    // screen.
                                    if(noticePreview.size() < 1){
                                        noticePreview.add(map);
                                    }
                                }
                            }
                            Log.d("EventDetailsFragment", "Notice list (" + noticeItems.size() + "): " + noticeItems);
                            Log.d("EventDetailsFragment", "Notice list max one(" + noticePreview.size() + "): " + noticePreview);

                            // Inquiries are shown in full, not as a preview, and each may carry
                            // replies.
                            inquiriesJson = objVisitor.getString("Inquiry");

                            if (!inquiriesJson.equalsIgnoreCase("null")) {
                                JSONArray inquiriesArray = new JSONArray(objVisitor.get("Inquiry").toString());
                                for (int y = 0; y < inquiriesArray.length(); y++) {
                                    JSONObject objInquiry = inquiriesArray.getJSONObject(y);
                                    inquiryId = objInquiry.getString("inquiryId");
                                    inquiryName = objInquiry.getString("name");
                                    inquiryGender = objInquiry.getString("gender");
                                    inquiryPhoto = objInquiry.getString("photo");
                                    inquiryMessage = objInquiry.getString("message");
                                    inquiryCreatedTime = objInquiry.getString("createdtime");

                                    // Each inquiry's "reply" value is checked for "null" like the
                                    // other sections.
                                    inquiryReplyJson = objInquiry.getString("reply");
                                    // A fresh list per inquiry so each map's "replies" stays
                                    // separate.
                                    inquiryReplies = new ArrayList<HashMap<String, Object>>();

                                    if (!inquiryReplyJson.equalsIgnoreCase("null")) {
                                        JSONArray replyArray = new JSONArray(objInquiry.get("reply").toString());
                                        for (int z = 0; z < replyArray.length(); z++) {
                                            JSONObject objReplies = replyArray.getJSONObject(z);
                                            replyName = objReplies.getString("name");
                                            replyGender = objReplies.getString("gender");
                                            replyPhoto = objReplies.getString("photo");
                                            replyMessage = objReplies.getString("message");
                                            replyCreatedTime = objReplies.getString("createdtime");

                                            HashMap<String, Object> item = new HashMap<String, Object>();
                                            item.put("replyName", replyName);
                                            item.put("replyGender", replyGender);
                                            item.put("replyPhoto", replyPhoto);
                                            item.put("replyMessage", replyMessage);
                                            item.put("replyCreatedTime", replyCreatedTime);
                                            inquiryReplies.add(item);
                                        }
                                    }

                                    Log.d("EventDetailsFragment", "inquiry reply list (" + inquiryReplies.size() + "): " + inquiryReplies);

                                    // Keys must match those read by
                                    // InquiryAdapter.onBindViewHolder.
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    map.put("inquiryId", inquiryId);
                                    map.put("inquiryName", inquiryName);
                                    map.put("inquiryGender", inquiryGender);
                                    map.put("inquiryPhoto", inquiryPhoto);
                                    map.put("inquiryMessage", inquiryMessage);
                                    map.put("inquiryCreatedTime", inquiryCreatedTime);

                                    // "Y" stores the replies list, even if it is empty; "N" stores
                                    // none, and the adapter then decides by role whether to show a
                                    // reply prompt.
                                    if(inquiryReplyJson.equalsIgnoreCase("null")){
                                        map.put("hasReply", "N");
                                    } else {
                                        map.put("hasReply", "Y");
                                        map.put("replies", inquiryReplies);
                                    }
                                    inquiryItems.add(map);
                                }
                            }
                            // Logs the inquiry count for this load.
                            Log.d("EventDetailsFragment", "inquiry list (" + inquiryItems.size() + "): " + inquiryItems);
                        }
                    }
                } catch (JSONException e) {
                    // A JSONException stops parsing partway; lists keep the entries already added
                    // and onPostExecute still renders them.
                    e.printStackTrace();
                    Log.d("EventDetailsFragment", "Fail to catch json data. ");
                }
            } else {
                // Failed requests are only logged; the previous screen content stays.
                Log.e("EventDetailsFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        /**
         * Same loading dialog handling as the other tasks.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Show progress dialog
            loadingDialog.setCancelable(false);
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            loadingDialog.show();
            loadingDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismissed first so any error dialog is not hidden behind it.
            loadingDialog.dismiss();

            Log.d("EventDetailsFragment", "status: " + requestSucceeded);

            // Every UI update below depends on the parsed fields, so nothing is changed when the
            // request failed.
            if (requestSucceeded == true) {
                try {
                    // Trimmed before display and before it is used in the confirmation messages.
                    eventName = eventName.trim();
                    hostNameText.setText(CommonUtilities.encryptString(eventName));

                    // dateFormat parses the server's date-only values, and displayDateFormat shows
                    // them with spaces, so a value in dd-MMM-yyyy form is shown in dd MMM yyyy
                    // form. The date-time pair does the same for timestamps, and dateTimeFormat
                    // produces the numeric form used in the cancelled banner.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
                    SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                    SimpleDateFormat parseDateTimeFormat = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
                    SimpleDateFormat displayDateTimeFormat = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH);
                    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy, hh:mm a", Locale.ENGLISH);
                    // Each parsed value defaults to the current moment and each display string to
                    // empty, which is what the screen shows for a missing optional field.
                    Date parsedStartDate = new Date();
                    Date parsedEndDate = new Date();
                    String displayStartDate = "";
                    String displayEndDate = "";

                    Date parsedRegStart = new Date();
                    Date parsedRegEnd = new Date();
                    String displayRegStart = "";
                    String displayRegEnd = "";

                    Date parsedModifiedTime = new Date();
                    String displayModifiedTime = "";
                    String dateTimeModifiedTime = "";
                    Date parsedCreatedTime = new Date();
                    String displayCreatedTime = "";
                    Date parsedEventStartTime = new Date();
                    Date parsedEventEndTime = new Date();
                    // Joined with ", " to match parseDateTimeFormat, so a start date and a time in
                    // hh:mm a form parse into one moment.
                    String eventStartDateTime = eventStartDate + ", " + eventStartTime;
                    String eventEndDateTime = eventStartDate + ", " + eventEndTime;

                    // A ParseException on any field stops the rest of this block, so later display
                    // strings stay empty and later dates keep their defaults.
                    try {
                        // The start date is parsed unconditionally and is the date shown for
                        // single events.
                        parsedStartDate = dateFormat.parse(eventStartDate);
                        displayStartDate = displayDateFormat.format(parsedStartDate);

                        // Optional dates are parsed only when present.
                        if(!eventEndDate.isEmpty()){
                            parsedEndDate = dateFormat.parse(eventEndDate);
                            displayEndDate = displayDateFormat.format(parsedEndDate);
                        }

                        if(!regStart.isEmpty()){
                            parsedRegStart = dateFormat.parse(regStart);
                            displayRegStart = displayDateFormat.format(parsedRegStart);
                        }

                        if(!regEnd.isEmpty()){
                            parsedRegEnd = dateFormat.parse(regEnd);
                            displayRegEnd = displayDateFormat.format(parsedRegEnd);
                        }

                        // The modified time gives both the "last updated" text and the date shown
                        // in the cancelled banner.
                        if(!modifiedTime.isEmpty()){
                            parsedModifiedTime = parseDateTimeFormat.parse(modifiedTime);
                            displayModifiedTime = displayDateTimeFormat.format(parsedModifiedTime);
                            dateTimeModifiedTime = dateTimeFormat.format(parsedModifiedTime);
                        }

                        // The created time is parsed and formatted here.
                        if(!createdTime.isEmpty()){
                            parsedCreatedTime = parseDateTimeFormat.parse(createdTime);
                            displayCreatedTime = displayDateTimeFormat.format(parsedCreatedTime);
                        }

                        // Single-event start and end times are turned into full moments for the
                        // happening check.
                        if(!eventStartTime.isEmpty()){
                            parsedEventStartTime = parseDateTimeFormat.parse(eventStartDateTime);
                        }

                        if(!eventEndTime.isEmpty()){
                            parsedEventEndTime = parseDateTimeFormat.parse(eventEndDateTime);
                        }

                        // Upper-cases a lowercase am or pm marker, if present, in the last-updated
                        // text.
                        if(displayModifiedTime.contains("am")){
                            displayModifiedTime = displayModifiedTime.replace("am", "AM");
                        } else if(displayModifiedTime.contains("pm")){
                            displayModifiedTime = displayModifiedTime.replace("pm", "PM");
                        }

                        // Same marker handling for the numeric timestamp used in the cancelled
                        // banner.
                        if(dateTimeModifiedTime.contains("am")){
                            dateTimeModifiedTime = dateTimeModifiedTime.replace("am", "AM");
                        } else if(dateTimeModifiedTime.contains("pm")){
                            dateTimeModifiedTime = dateTimeModifiedTime.replace("pm", "PM");
                        }

                        if(displayCreatedTime.contains("am")){
                            displayCreatedTime.replace("am", "AM");
                        } else if(displayCreatedTime.contains("pm")){
                            displayCreatedTime.replace("pm", "PM");
                        }

                        // The raw time strings are shown directly for single events, so their
                        // markers are upper-cased too, for example "09:30 am" becomes "09:30 AM".
                        if(eventStartTime.contains("am")){
                            eventStartTime = eventStartTime.replace("am", "AM");
                        } else if(eventStartTime.contains("pm")){
                            eventStartTime = eventStartTime.replace("pm", "PM");
                        }

                        if(eventEndTime.contains("am")){
                            eventEndTime = eventEndTime.replace("am", "AM");
                        } else if(eventEndTime.contains("pm")){
                            eventEndTime = eventEndTime.replace("pm", "PM");
                        }
                    } catch (ParseException ex){
                        ex.printStackTrace();
                    }

                    // Recurring events show a date range and a recurrence description; single
                    // events show one date and a time range.
                    if (eventType.equalsIgnoreCase("RECURRING")) {
                        isRecurring = true;
                    } else {
                        isRecurring = false;
                    }

                    // Only admins can be owners; a resident who created the event is still treated
                    // as a non-owner.
                    if(isAdmin){
                        if(userId.equals(createdById)){
                            isOwner = true;
                        } else {
                            isOwner = false;
                        }
                    } else {
                        isOwner = false;
                    }

                    // Turns the joined field into the state that selects the response panel: empty
                    // means no answer yet, "Y" means joined, and anything else means withdrawn.
                    if(joined.isEmpty()){
                        responseStatus = "NO_RESPONSE";
                    } else {
                        if(joined.equalsIgnoreCase("Y")){
                            responseStatus = "JOINED";
                        } else {
                            responseStatus = "WITHDRAWN";
                        }
                    }

                    // Drives both the registration period row and the registration-closed checks.
                    if (requiredReg.equalsIgnoreCase("Y")) {
                        isRegRequired = true;
                    } else {
                        isRegRequired = false;
                    }

                    // Only "Y" shows the fee row.
                    if(requiredFee.equalsIgnoreCase("Y")){
                        isFeeRequired = true;
                    } else {
                        isFeeRequired = false;
                    }

                    // Midnight today, for date-only comparisons with the registration and
                    // recurring dates.
                    Date currentDate = dateFormat.parse(dateFormat.format(new Date()));
                    Date currentDateTime = new Date();
                    Log.d("EventDetailsFragment", "current date: " + currentDate.toString());

                    // Same one-letter status mapping as ValidateResponseTask.
                    if (eventStatus.equalsIgnoreCase("A")) {
                        isActive = true;
                        isExpired = false;
                        isCancelled = false;
                    } else if (eventStatus.equalsIgnoreCase("I")) {
                        isExpired = true;
                        isActive = false;
                        isCancelled = false;
                    } else if (eventStatus.equalsIgnoreCase("C")) {
                        isCancelled = true;
                        isActive = false;
                        isExpired = false;
                    }

                    // isHappening, isRegClosed and canRespond are recomputed only for active
                    // events; for expired or cancelled events they keep their earlier values or
                    // the field defaults.
                    if(isActive){
                        // Recurring events count as happening on any day from the start date
                        // through the end date inclusive.
                        if(isRecurring){
                            if((currentDate.compareTo(parsedStartDate) <= 0 && currentDate.compareTo(parsedStartDate) != 0
                                    || currentDate.compareTo(parsedEndDate) >= 0) && currentDate.compareTo(parsedEndDate) != 0){
                                isHappening = false;
                            } else {
                                isHappening = true;
                            }
                        } else {
                            // A single event happens from its start moment through its end moment
                            // inclusive; one minute before the start, compareTo is negative and
                            // isHappening is false.
                            if(currentDateTime.compareTo(parsedEventStartTime) <= 0 && currentDateTime.compareTo(parsedEventStartTime) != 0
                                    || currentDateTime.compareTo(parsedEventEndTime) >= 0 && currentDateTime.compareTo(parsedEventEndTime) != 0){
                                isHappening = false;
                            } else {
                                isHappening = true;
                            }
                        }

                        // With registration required, closure and the ability to respond both
                        // depend on the registration window.
                        if(isRegRequired){
                            // Closed once today is strictly after the registration end date.
                            if(currentDate.compareTo(parsedRegEnd) > 0){
                                isRegClosed = true;
                            } else {
                                isRegClosed = false;
                            }

                            // Residents can respond only strictly between the registration start
                            // and end dates. On either boundary date, or outside them, canRespond
                            // is false. Admins never respond.
                            if(currentDate.compareTo(parsedRegStart) <= 0 && currentDate.compareTo(parsedRegStart) != 0
                                    || currentDate.compareTo(parsedRegEnd) >= 0 && currentDate.compareTo(parsedRegEnd) != 0){
                                canRespond = false;
                            } else {
                                if(isAdmin){
                                    canRespond = false;
                                } else {
                                    canRespond = true;
                                }
                            }
                        } else {
                            // Without registration, residents can respond until the event starts.
                            if(isHappening){
                                canRespond = false;
                            } else {
                                if(isAdmin){
                                    canRespond = false;
                                } else {
                                    canRespond = true;
                                }
                            }
                        }
                    }

                    // Admins and owners never get inquiry buttons; their edit and notice buttons
                    // depend on the event still being upcoming.
                    if (isOwner || isAdmin){
                        addInquiryButton.setVisibility(View.GONE);
                        addInquiryBtn.setVisibility(View.GONE);

	                    // A started, expired or cancelled event hides every editing and notice
	                    // control for admins.
	                    if(isHappening || isExpired || isCancelled){
	                        editDetailsButton.setVisibility(View.GONE);
	                        editGalleryButton.setVisibility(View.GONE);
                            addNoticeButton.setVisibility(View.GONE);
	                        addGalleryButton.setVisibility(View.GONE);
	                        addNoticeBtn.setVisibility(View.GONE);
	                    } else {
	                        // Only the owner may edit details and gallery; the add button is shown
	                        // for an empty gallery and the edit icon once images exist.
	                        if(isOwner){
                                editDetailsButton.setVisibility(View.VISIBLE);

	                            if(galleryImages.size() > 0){
	                                addGalleryButton.setVisibility(View.GONE);
	                                editGalleryButton.setVisibility(View.VISIBLE);
	                            } else {
	                                editGalleryButton.setVisibility(View.GONE);
                                    addGalleryButton.setVisibility(View.VISIBLE);
	                            }
	                        } else {
	                            editDetailsButton.setVisibility(View.GONE);
	                            addGalleryButton.setVisibility(View.GONE);
	                            editGalleryButton.setVisibility(View.GONE);
	                        }

	                        // Admins can post notices on an upcoming event unless canEditContent
	                        // was cleared in onCreate. The icon is used when notices exist and the
	                        // text button when none do.
	                        if(noticeItems.size() > 0){
	                            addNoticeBtn.setVisibility(View.GONE);
                                if(canEditContent){
                                    addNoticeButton.setVisibility(View.VISIBLE);
                                } else {
                                    addNoticeButton.setVisibility(View.GONE);
                                }
	                        } else {
                                addNoticeButton.setVisibility(View.GONE);
                                if(canEditContent){
                                    addNoticeBtn.setVisibility(View.VISIBLE);
                                } else {
                                    addNoticeBtn.setVisibility(View.GONE);
                                }
	                        }
	                    }
                    } else {
                        // Residents never see editing, gallery or notice controls.
                        addNoticeButton.setVisibility(View.GONE);
                        editDetailsButton.setVisibility(View.GONE);
                        editGalleryButton.setVisibility(View.GONE);
                        addGalleryButton.setVisibility(View.GONE);
                        addNoticeBtn.setVisibility(View.GONE);
                        // Residents may send inquiries only while the event is upcoming.
                        if(isHappening || isExpired || isCancelled){
                            addInquiryButton.setVisibility(View.GONE);
                            addInquiryBtn.setVisibility(View.GONE);
                        } else {
                            // Uses the icon when inquiries exist and the text button when the list
                            // is empty.
                            if(inquiryItems.size() > 0){
                                addInquiryButton.setVisibility(View.VISIBLE);
                                addInquiryBtn.setVisibility(View.GONE);
                            } else {
                                addInquiryButton.setVisibility(View.GONE);
                                addInquiryBtn.setVisibility(View.VISIBLE);
                            }
                        }
                    }

		            // The response area is shown only before the event starts and while it is not
		            // expired; otherwise every panel in it is hidden.
		            if(!isHappening && !isExpired){
                        // A cancelled event shows only the cancelled banner with the numeric
                        // modification timestamp.
                        if(isCancelled){
                            cancelEventLayout.setVisibility(View.GONE);
                            registrationClosedLayout.setVisibility(View.GONE);
                            joinNotJoinLayout.setVisibility(View.GONE);
                            joiningWithdrawLayout.setVisibility(View.GONE);
                            notJoiningJoinLayout.setVisibility(View.GONE);

                            // Replaces the [date] placeholder in the string resource with the
                            // formatted modified time.
                            String cancelledText = getResources().getString(R.string.txt_event_cancelled_on).replace("[date]", dateTimeModifiedTime);
                            eventCancelledText.setText(cancelledText);
                            eventCancelledLayout.setVisibility(View.VISIBLE);
                        } else if(isActive){
		                    // The owner sees the cancel button instead of join or withdraw
		                    // options, plus the registration-closed note when it applies.
		                    if(isOwner){
		                        eventCancelledLayout.setVisibility(View.GONE);
		                        joinNotJoinLayout.setVisibility(View.GONE);
		                        joiningWithdrawLayout.setVisibility(View.GONE);
		                        notJoiningJoinLayout.setVisibility(View.GONE);
		                        cancelEventLayout.setVisibility(View.VISIBLE);

		                        if(isRegClosed){
		                            String regClosedText = getResources().getString(R.string.txt_registration_closed_on).replace("[date]", displayRegEnd);
		                            registrationClosedText.setText(regClosedText);
		                            registrationClosedLayout.setVisibility(View.VISIBLE);
		                        } else {
		                            registrationClosedLayout.setVisibility(View.GONE);
		                        }
		                    } else {
		                        cancelEventLayout.setVisibility(View.GONE);
		                        eventCancelledLayout.setVisibility(View.GONE);

		                        // A resident who joined before registration closed still sees the
		                        // closed notice and keeps the withdraw panel; admins get only the
		                        // notice.
		                        if (isRegClosed && responseStatus.equals("JOINED")) {
		                            joinNotJoinLayout.setVisibility(View.GONE);
		                            notJoiningJoinLayout.setVisibility(View.GONE);

		                            String regClosedText = getResources().getString(R.string.txt_registration_closed_on).replace("[date]", displayRegEnd);
		                            registrationClosedText.setText(regClosedText);
		                            registrationClosedLayout.setVisibility(View.VISIBLE);

		                            if(isAdmin){
		                                joiningWithdrawLayout.setVisibility(View.GONE);
		                            } else {
		                                joiningWithdrawLayout.setVisibility(View.VISIBLE);
		                            }
		                        } else if(isRegClosed){
		                            joinNotJoinLayout.setVisibility(View.GONE);
		                            joiningWithdrawLayout.setVisibility(View.GONE);
		                            notJoiningJoinLayout.setVisibility(View.GONE);

                                    String regClosedText = getResources().getString(R.string.txt_registration_closed_on).replace("[date]", displayRegEnd);
                                    registrationClosedText.setText(regClosedText);
		                            registrationClosedLayout.setVisibility(View.VISIBLE);
		                        } else if (canRespond) {
		                            registrationClosedLayout.setVisibility(View.GONE);

		                            // Joined shows the withdraw panel, withdrawn shows the rejoin
		                            // panel, and no response shows the join/not-join pair.
		                            if (responseStatus.equals("JOINED")) {
				                        joinNotJoinLayout.setVisibility(View.GONE);
				                        notJoiningJoinLayout.setVisibility(View.GONE);
			                            joiningWithdrawLayout.setVisibility(View.VISIBLE);

				                    } else if (responseStatus.equals("WITHDRAWN")) {
				                        joinNotJoinLayout.setVisibility(View.GONE);
				                        joiningWithdrawLayout.setVisibility(View.GONE);
				                        notJoiningJoinLayout.setVisibility(View.VISIBLE);
				                    } else {
                                        joiningWithdrawLayout.setVisibility(View.GONE);
                                        notJoiningJoinLayout.setVisibility(View.GONE);
				                        joinNotJoinLayout.setVisibility(View.VISIBLE);
				                    }
		                        }
		                    }
	                    }
		            } else {
		                // Started or expired events hide the whole response area.
		                cancelEventLayout.setVisibility(View.GONE);
		                eventCancelledLayout.setVisibility(View.GONE);
		                registrationClosedLayout.setVisibility(View.GONE);
		                joinNotJoinLayout.setVisibility(View.GONE);
	                    joiningWithdrawLayout.setVisibility(View.GONE);
	                    notJoiningJoinLayout.setVisibility(View.GONE);
		            }

		            // Only admins see the participant section. Its title shows the total count,
		            // while the list shows the five-entry preview.
		            if(isAdmin){
		                participantTitleLayout.setVisibility(View.VISIBLE);
                        // Replaces [count] with the full participant total, for example 8 even
                        // though only 5 rows are listed.
                        String totalParticipants = getResources().getString(R.string.txt_participant_count).replace("[count]", String.valueOf(participants.size()));
                        participantTitleText.setText(totalParticipants);

		                if(participants.size() > 0){
		                    noParticipantLayout.setVisibility(View.GONE);
		                    hasParticipantLayout.setVisibility(View.VISIBLE);

		                    // A new layout manager and adapter are created on each load; the
		                    // adapter is built over participantPreview.
		                    layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		                    participantsList.setLayoutManager(layoutManager);
		                    participantAdapter = new ParticipantAdapter(participantPreview);
		                    participantAdapter.notifyDataSetChanged();

		                    participantsList.setAdapter(participantAdapter);
		                } else {
		                    hasParticipantLayout.setVisibility(View.GONE);
		                    noParticipantLayout.setVisibility(View.VISIBLE);
		                }
		            } else {
		                participantTitleLayout.setVisibility(View.GONE);
		            }

		            // Recurring events replace the time row with the start-to-end date range, such
		            // as two display dates joined by " - ".
		            if(isRecurring){
		                eventTimeText.setVisibility(View.GONE);
		                eventDateText.setText(displayStartDate + " - " + displayEndDate);

		                if(!recurringDetail.isEmpty()){
		                    recurringDetailsText.setVisibility(View.VISIBLE);
		                    // The recurrence text is shown through CommonUtilities.encryptString,
		                    // the same path the other free-text fields use.
		                    String recurringDetails = CommonUtilities.encryptString(recurringDetail);
	                        recurringDetailsText.setText(recurringDetails);
		                } else {
		                    recurringDetailsText.setVisibility(View.GONE);
		                }
		            } else {
		                recurringDetailsText.setVisibility(View.GONE);
		                eventTimeText.setVisibility(View.VISIBLE);
		                // Single events show only the start date and the start-to-end time range.
		                eventDateText.setText(displayStartDate);
		                eventTimeText.setText(eventStartTime + " - " + eventEndTime);
		            }

                    // The venue goes through the same CommonUtilities call before display.
                    String venueDetails = CommonUtilities.encryptString(eventVenue);
		            venueText.setText(venueDetails);

		            // Registration period shows start and end dates joined by " - ", with empty
		            // strings for missing ends.
		            if(isRegRequired){
		                registrationPeriodLayout.setVisibility(View.VISIBLE);
		                registrationPeriodText.setText(displayRegStart + " - " + displayRegEnd);
		            } else {
		                registrationPeriodLayout.setVisibility(View.GONE);
		            }

		            if(isFeeRequired){
		                registrationFeeLayout.setVisibility(View.VISIBLE);
		                // Currency and amount are joined with no space between them.
		                registrationFeeText.setText(currency + amount);
		            } else {
		                registrationFeeLayout.setVisibility(View.GONE);
		            }

		            // Empty description or remark hides its row entirely.
		            if(eventDesc.isEmpty()){
		                descriptionLayout.setVisibility(View.GONE);
		            } else {
		                descriptionLayout.setVisibility(View.VISIBLE);
                        String description = CommonUtilities.encryptString(eventDesc);
		                descriptionText.setText(description);
		            }

		            if(eventRemark.isEmpty()){
		                remarkLayout.setVisibility(View.GONE);
		            } else {
		                remarkLayout.setVisibility(View.VISIBLE);
                        String remark = CommonUtilities.encryptString(eventRemark);
		                remarkText.setText(remark);
		            }

	                // Event attachments are shown as a grid only when at least one exists.
	                if(attachmentItems.size() > 0){
	                    attachmentLayout.setVisibility(View.VISIBLE);
	                    // Five attachment tiles per row.
	                    gridLayoutManager = new GridLayoutManager(getActivity(), 5);
	                    attachmentList.setLayoutManager(gridLayoutManager);
	                    attachmentAdapter = new AttachmentAdapter(attachmentItems);
	                    attachmentAdapter.notifyDataSetChanged();

	                    attachmentList.setAdapter(attachmentAdapter);
	                } else {
	                    attachmentLayout.setVisibility(View.GONE);
	                }

		            // The last-updated row appears only when a modified time exists.
		            if(!modifiedTime.isEmpty()){
		                lastUpdatedLayout.setVisibility(View.VISIBLE);
                        String lastupdated = getResources().getString(R.string.txt_last_updated_on).replace("[date]", displayModifiedTime);
                        lastUpdatedText.setText(lastupdated);
		            } else {
		                lastUpdatedText.setVisibility(View.GONE);
		            }

	                // The progress indicator is hidden and the pager shown once the bitmaps loaded
	                // in the background are available.
	                if(galleryImages.size() > 0){
	                    noGalleryLayout.setVisibility(View.GONE);
	                    hasGalleryLayout.setVisibility(View.VISIBLE);

	                    galleryProgress.setVisibility(View.GONE);
	                    galleryPager.setVisibility(View.VISIBLE);
                        pageCountText.setVisibility(View.VISIBLE);

	                    // The adapter reads bitmaps from galleryImages, which the background load
	                    // already filled.
	                    galleryAdapter = new GalleryPagerAdapter(getActivity(), galleryImages);
	                    galleryPager.setAdapter(galleryAdapter);
	                    // Keeps the page counter updated while swiping.
	                    galleryPager.addOnPageChangeListener(pageChangeListener);
	                    // Setting the offscreen limit to the image count keeps every page built:
	                    // with five images, up to five pages on each side stay alive, so swiping
	                    // never re-creates one.
	                    galleryPager.setOffscreenPageLimit(galleryImages.size());
	                    galleryAdapter.notifyDataSetChanged();
	                    // The counter starts at the first page, for example "1/5".
	                    pageCountText.setText("1/" + galleryImages.size());
                    } else {
	                    hasGalleryLayout.setVisibility(View.GONE);
                        noGalleryLayout.setVisibility(View.VISIBLE);
	                }

	                // Notices show the single-entry preview; the "view all" link appears only when
	                // there is more than one notice.
	                if(noticeItems.size() > 0){
	                    noNoticeLayout.setVisibility(View.GONE);
	                    hasNoticeLayout.setVisibility(View.VISIBLE);

	                    if(noticeItems.size() > 1){
	                        viewAllNoticeText.setVisibility(View.VISIBLE);
                        } else {
	                        viewAllNoticeText.setVisibility(View.GONE);
                        }

	                    // The notice list adapter is built over noticePreview.
	                    layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
	                    noticeList.setLayoutManager(layoutManager);
	                    noticeAdapter = new NoticeAdapter(noticePreview);
	                    noticeAdapter.notifyDataSetChanged();

	                    noticeList.setAdapter(noticeAdapter);
	                } else {
	                    hasNoticeLayout.setVisibility(View.GONE);
	                    noNoticeLayout.setVisibility(View.VISIBLE);
	                }

	                // Inquiries are listed in full rather than as a preview.
	                if(inquiryItems.size() > 0){
	                    noInquiryLayout.setVisibility(View.GONE);
	                    inquiryList.setVisibility(View.VISIBLE);

	                    layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
	                    inquiryList.setLayoutManager(layoutManager);
	                    // The inquiry adapter gets the full inquiry list.
	                    inquiryAdapter = new InquiryAdapter(inquiryItems);
	                    inquiryAdapter.notifyDataSetChanged();

	                    inquiryList.setAdapter(inquiryAdapter);
	                } else {
	                    inquiryList.setVisibility(View.GONE);
	                    noInquiryLayout.setVisibility(View.VISIBLE);
	                }

	                // Sets the initial expanded section by role: participants for admins, details
	                // for residents. Each matching flag is updated so the next tap collapses it.
	                if(isAdmin){
	                    participantsHorzIndicator.setVisibility(View.GONE);
	                    participantsVertIndicator.setVisibility(View.VISIBLE);
	                    participantsLayout.setVisibility(View.VISIBLE);
	                    isParticipantsExpanded = true;
	                } else {
	                    detailsHorzIndicator.setVisibility(View.GONE);
                        detailsVertIndicator.setVisibility(View.VISIBLE);
	                    detailsLayout.setVisibility(View.VISIBLE);
	                    isDetailsExpanded = true;
	                }
                } catch (Exception e) {
                    // Any runtime exception during rendering, such as a null field after a partial
                    // parse, stops the remaining updates and is only printed.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the user's answer to the event. responseType carries "JOIN" or "NOT_JOIN", and a
     * success reloads the screen so the new response panel appears.
     */
    private class RespondEventTask extends AsyncTask<Void, Void, Void> {
        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String token;
        private final String eventId;
        private final String responseType;

        /**
         * Keeps its own copies of the request values for the background call.
         */
        RespondEventTask(String action, String token, String eventId, String responseType) {
            this.action = action;
            this.token = token;
            this.eventId = eventId;
            this.responseType = responseType;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Add your data
            requestParams.putString("sAction", action);
            // sType here is the answer, not the user role that the detail requests send under the
            // same key.
            requestParams.putString("sToken", token);
            requestParams.putString("iEventId", eventId);
            requestParams.putString("sType", responseType);

            // Get data from the defined url
            responseData = apiClient.send(requestParams);

            // Store the response status
            requestSucceeded = Boolean.parseBoolean(responseData.get("success").toString());

            // Store the response error message if exists
            errorMessage = responseData.get("error").toString();

            // Log the responseData string for debug purpose
            Log.d("RESPONSE", String.valueOf(responseData));

            // Failures are only logged here; onPostExecute shows the response error dialog.
            if (requestSucceeded == false) {
                Log.e("EventDetailsFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Show progress dialog
            loadingDialog.setCancelable(false);
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            loadingDialog.show();
            loadingDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            loadingDialog.dismiss();

            Log.d("EventDetailsFragment", "status: " + requestSucceeded);

            // A failed answer shows the response error dialog and keeps the current screen.
            if (requestSucceeded == false) {
                showFileError("RESPONSE");
            } else {
                // On success, reloads so responseStatus and the panels reflect the new answer.
                loadEventDetail(eventId);
            }
        }
    }

    /**
     * Opens the image/video viewer for an attachment.
     */
    public void openAttachmentViewer(String attachmentFile, String attachmentType, String attachmentName, String formatType){
        // formatType is "image" or "video", chosen by AttachmentAdapter from the file extension.
        Intent intent = new Intent(getActivity(), ViewImageVideoActivity.class);
        intent.putExtra("attachmentFile", attachmentFile);
        intent.putExtra("attachmentType", attachmentType);
        intent.putExtra("attachmentName", attachmentName);
        intent.putExtra("formatType", formatType);
        getActivity().startActivity(intent);
    }

    /**
     * position is the pager index, which matches galleryImageUrls because both lists are filled
     * together.
     */
    public void openGalleryViewer(int position){
        Intent intent = new Intent(getActivity(), ViewImageViewPagerActivity.class);
        // The URL list is passed as a Serializable extra so the viewer can page through every
        // gallery image.
        intent.putExtra("images", galleryImageUrls);
        intent.putExtra("image_position", position);
        getActivity().startActivity(intent);
    }

    /**
     * Starts a download at once when storage write permission is already granted. Otherwise it
     * asks for permission by one of three routes, and the permission callbacks later download the
     * pending attachment.
     */
    public void requestDownload(final String attachmentUrl, final String attachmentType, final String attachmentName) {
        // Despite its name, this holds the permission check result.
        int shouldDeny = androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (shouldDeny != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, an explanation dialog comes first
            // and its ALLOW button repeats the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView txtTitleView = new TextView(getActivity());
                txtTitleView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                txtTitleView.setTextColor(getResources().getColor(R.color.common_text_color));
                txtTitleView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                txtTitleView.setTextSize(18);
                txtTitleView.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(txtTitleView);
                // The message body is HTML so the word "Storage" appears in bold.
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>" + "This lets Residence Hub storage and access information like photos on your phone and its SD card."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Request code 102 is what onRequestPermissionsResult checks.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                // Declining shows a short toast and leaves the attachment undownloaded.
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelled the dialog
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else if (prefs.getBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, false)) {
                //Previously Permission Request was cancelled with 'Dont Ask Again',
                // Redirect to Settings after showing Information about why we need the permission
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Reached when no rationale is due but a request was already made before, as
                // recorded in prefs; the dialog then sends the user to the app's system settings.
                TextView txtTitleView = new TextView(getActivity());
                txtTitleView.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                txtTitleView.setTextColor(getResources().getColor(R.color.common_text_color));
                txtTitleView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                txtTitleView.setTextSize(18);
                txtTitleView.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(txtTitleView);
                // This variant adds instructions for enabling storage from the system settings
                // page.
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>" + "This lets Residence Hub storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Opens this app's details page in system settings.
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                        // Request code 103 makes onActivityResult re-check the permission on
                        // return.
                        startActivityForResult(intent, 103);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                    }
                });
                // Declining only shows a toast.
                builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelled the dialog
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            } else {
                //just request the permission
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            }

            // Records that a request was made, so a later call with no rationale due goes to the
            // settings dialog instead of asking again.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            editor.commit();
        } else {
            // Permission is already granted, so the download starts directly with the given
            // values.
            downloadFile(attachmentUrl, attachmentType, attachmentName);
            CommonUtilities.isMenuOpen = true;
        }
    }

    /**
     * Asks the user to confirm the requested action, then sends it; cancelling the dialog sends
     * nothing.
     */
    private void showConfirmDialog(final String requestedAction){
        //----------------------------------Alert Dialog------------------------------------------
        ViewGroup testGroup = null;
        // Two-button layout inflated without a parent because setView attaches it.
        View viewTwoBtnInflated = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, testGroup);

        //Now we need an AlertDialog.Builder object
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        //Now set the custom view to alert dialog
        builder.setView(viewTwoBtnInflated);
        // Not cancelable, so one of the two buttons must be pressed.
        builder.setCancelable(false);

        // Declare xml reference for Layout inflated
        LinearLayout rootLayout = (LinearLayout) viewTwoBtnInflated.findViewById(R.id.layout_root);
        Button negativeButton = (Button) viewTwoBtnInflated.findViewById(R.id.btn_negative);
        Button positiveButton = (Button) viewTwoBtnInflated.findViewById(R.id.btn_positive);
        TextView messageLayout = (TextView) viewTwoBtnInflated.findViewById(R.id.tv_msg);
        ImageView iconImage = (ImageView) viewTwoBtnInflated.findViewById(R.id.img_icon);

        // Resource or view errors while filling the text are logged and the dialog still opens.
        try{
            negativeButton.setText(getResources().getString(R.string.txt_action_cancel));
            positiveButton.setText(getResources().getString(R.string.txt_action_yes));
            iconImage.setImageResource(R.drawable.icon_alert);

            // Set appropriate dialog message
            if(requestedAction.equalsIgnoreCase("CANCEL")){
                messageLayout.setText(getResources().getString(R.string.txt_cancel_event_msg));
            } else if(requestedAction.equalsIgnoreCase("WITHDRAW")){
                // Withdraw and join messages replace the [event_name] placeholder with the trimmed
                // event name.
                messageLayout.setText(getResources().getString(R.string.txt_withdraw_event_msg).replace("[event_name]", eventName));
            } else if(requestedAction.equalsIgnoreCase("JOIN")){
                messageLayout.setText(getResources().getString(R.string.txt_join_event_msg).replace("[event_name]", eventName));
            } else if(requestedAction.equalsIgnoreCase("NOT_JOIN")){
                messageLayout.setText(getResources().getString(R.string.txt_not_join_event_msg));
            }
        }catch (Exception e){
            Log.e("EventDetailsFragment", "" + e.getMessage());
        }

        // Stored in currentDialog so both button listeners can dismiss it.
        currentDialog = builder.create();
        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog.show();

        // negative button click listener
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling simply closes the dialog.
                currentDialog.dismiss();
            }
        });

        // positive button click listener
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before dispatching so the loading dialog of the next task is not shown
                // over it.
                currentDialog.dismiss();
                // "CANCEL" cancels the event, "JOIN" joins, and both "NOT_JOIN" and "WITHDRAW" are
                // sent as "NOT_JOIN".
                if(requestedAction.equalsIgnoreCase("CANCEL")){
                    requestCancelEvent();
                } else if(requestedAction.equalsIgnoreCase("JOIN")){
                    respondEvent("JOIN");
                } else if(requestedAction.equalsIgnoreCase("NOT_JOIN") || requestedAction.equalsIgnoreCase("WITHDRAW")){
                    respondEvent("NOT_JOIN");
                }
            }
        });
    }

    /**
     * Handles the answer to storage permission requests made with code 102.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes are left to the superclass.
        if (requestCode == 102) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted, continue the pending download
                downloadFile(pendingUrl, pendingType, pendingName);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // When the system asks for a rationale again, the explanation dialog is shown
                    // and ALLOW repeats the request.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView txtTitleView = new TextView(getActivity());
                    txtTitleView.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                    txtTitleView.setTextColor(getResources().getColor(R.color.common_text_color));
                    txtTitleView.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    txtTitleView.setTextSize(18);
                    txtTitleView.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(txtTitleView);
                    builder.setMessage("This lets Residence Hub store and access information like photos on your phone and its SD card.");
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelled the dialog
                            dialog.cancel();
                            // Asks again with the same request code, so this callback runs once
                            // more.
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                        }
                    });
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelled the dialog
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
            } else {
                // Any other outcome, such as a permanent denial, shows a long toast and downloads
                // nothing.
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Handles the return from the app settings page opened with code 103.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Check which request we're responding to
        if (requestCode == 103) {
            // Downloads the pending attachment only when permission was actually granted in
            // settings; otherwise nothing happens.
            if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                downloadFile(pendingUrl, pendingType, pendingName);
            }
        }
    }

    /**
     * Opens the gallery viewer when a gallery page is tapped.
     */
    private void setImageClickListener(View view, final int position, RelativeLayout relativeLayout){
        // The page container and the image both get a listener, so tapping anywhere on the page
        // opens the viewer at that page.
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGalleryViewer(position);
            }
        });

        // The passed view must be an ImageView; the pager always passes its attach image.
        ImageView imageView = (ImageView) view;
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGalleryViewer(position);
            }
        });
    }

    /**
     * Enqueues the file with the system DownloadManager into the public Downloads folder and polls
     * its progress on a background thread, updating a horizontal progress dialog until the
     * download succeeds.
     */
    private void downloadFile(String path, final String attachmentType, final String attachmentName) {
        // The public Downloads directory, created in the background thread if it is missing.
        final File outputFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Only the final path segment of name plus type is used as the file name, so a name with
        // directory parts still lands directly in Downloads.
        final String downloadFileName = toDownloadFileName(attachmentName, attachmentType);
        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + "" + downloadFileName;
        final File file = new File(filePath);
        final String downloadUrl = path;

        try {
            // A new determinate dialog per download, ranging 0 to 100, shown before the polling
            // thread starts.
            downloadDialog = new ProgressDialog(getActivity());
            downloadDialog.setTitle(getActivity().getResources().getString(R.string.txt_title_downloading));
            downloadDialog.setMessage(getActivity().getResources().getString(R.string.txt_document_downloading));
            downloadDialog.setIndeterminate(false);
            downloadDialog.setMax(100);
            downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            downloadDialog.setCancelable(false);
            downloadDialog.show();
            downloadDialog.setProgress(0);

            // Polling must stay off the main thread because the loop blocks until the download
            // finishes.
            Thread backgroundThread = new Thread() {

                @Override
                public void run() {
                    try {
                        boolean isDownloading = true;
                        // Creates the Downloads directory if it does not exist.
                        outputFile.mkdirs();
                        DownloadManager mgr = (DownloadManager) getActivity().getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
                        // Spaces in the URL are encoded before parsing, so "my file.pdf" becomes
                        // "my%20file.pdf".
                        Uri Download_Uri = Uri.parse(downloadUrl.replace(" ", "%20"));
                        DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
                        request.setTitle(attachmentName+"."+attachmentType);
                        // Saves under the sanitized file name in public Downloads, and the system
                        // notification stays visible after completion.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadFileName);
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        // enqueue returns the id that each query below filters on.
                        long downloadReference = mgr.enqueue(request);
                        // Poll the download progress until it completes
                        while(isDownloading){
                            // Each pass queries only this download's row and reads its byte counts
                            // and status.
                            DownloadManager.Query q = new DownloadManager.Query();
                            q.setFilterById(downloadReference);
                            Cursor cursor = mgr.query(q);
                            // The first row is the only row for the filtered id.
                            cursor.moveToFirst();
                            int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            // The loop exits only when the status reaches STATUS_SUCCESSFUL, which
                            // also dismisses the dialog.
                            if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                                isDownloading = false;
                                downloadDialog.dismiss();
                            }
                            // Multiplying by 100L first keeps the product in long arithmetic, so
                            // 30,000,000 bytes times 100 does not overflow int; 512 of 2048 bytes
                            // gives 25.
                            final int progress = (int) ((bytes_downloaded * 100L) / bytes_total);

                            // Progress updates are posted to the UI thread because the dialog
                            // belongs to it.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    downloadDialog.setProgress(progress);
                                }
                            });
                            // Each query's cursor is closed before the next pass.
                            cursor.close();
                        }
                    } catch (Exception e) {
                    }
                }
            };
            backgroundThread.start();
        } catch (Exception e) {
            // Only setup errors on the main thread are logged; exceptions inside the polling
            // thread are caught there.
            Log.e("ERROR", "Error -> "+e.getMessage());
        }
    }

    /**
     * Builds the download file name from name and extension, keeping only the last path component:
     * "docs/report" with "pdf" gives "report.pdf".
     */
    private static String toDownloadFileName(String attachmentName, String attachmentType) {
        return new File(attachmentName + "." + attachmentType).getName();
    }

    /**
     * Shows a failure message for "FILE", "CANCEL" or "RESPONSE". Unlike the blocked-response
     * dialog, its OK button only closes it and does not reload.
     */
    private void showFileError(String status){
        //----------------------------------Alert Dialog------------------------------------------
        ViewGroup testGroup = null;
        View viewInflated = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, testGroup);

        //Now we need an AlertDialog.Builder object
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        //Now set the custom view to alert dialog
        builder.setView(viewInflated);
        // Not cancelable, so OK must be pressed.
        builder.setCancelable(false);

        // Declare xml reference for Layout inflated
        LinearLayout rootLayout = (LinearLayout) viewInflated.findViewById(R.id.layout_root);
        ImageView iconImage = (ImageView) viewInflated.findViewById(R.id.img_icon);
        Button dialogOkButton = (Button) viewInflated.findViewById(R.id.btn_ok);
        TextView messageLayout = (TextView) viewInflated.findViewById(R.id.tv_msg);

        try{
            iconImage.setImageResource(R.drawable.icon_alert);

            // Unknown status values leave the message empty.
            if(status.equalsIgnoreCase("FILE")){
                messageLayout.setText(getResources().getString(R.string.txt_file_failed_open_msg));
            } else if(status.equalsIgnoreCase("CANCEL")){
                messageLayout.setText(getResources().getString(R.string.txt_cancel_event_failed_msg));
            } else if(status.equalsIgnoreCase("RESPONSE")){
                messageLayout.setText(getResources().getString(R.string.txt_response_event_failed_msg));
            }
        }catch (Exception e){
            Log.e("EventDetailsFragment", "" + e.getMessage());
        }

        currentDialog = builder.create();
        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog.show();

        // OK button click listener
        dialogOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog without further action.
                currentDialog.dismiss();
            }
        });
    }

    /**
     * Renders every inquiry and opens the reply screen on tap. Admins see each sender's name and
     * photo; residents see only the time.
     */
    public class InquiryAdapter extends RecyclerView.Adapter<InquiryAdapter.InquiryViewHolder> {
        private ArrayList<HashMap<String, Object>> inquiries = new ArrayList<HashMap<String, Object>>();

        /**
         * Keeps a reference to the given list rather than copying it, so changes to inquiryItems
         * affect what this adapter shows.
         */
        public InquiryAdapter(ArrayList<HashMap<String, Object>> listItems) {
            inquiries = listItems;
        }

        @Override
        public void onBindViewHolder(InquiryViewHolder holder, int position) {
            // Each row map comes from the inquiry parser in LoadEventDetailTask.
            HashMap<String, Object> data = inquiries.get(position);
            Log.d("EventDetailsFragment", "data " + position + ": " + data.toString());

            final String inquiryId = (String)data.get("inquiryId");
            String inquiryName = (String)data.get("inquiryName");
            String inquiryGender = (String)data.get("inquiryGender");
            String inquiryPhoto = (String)data.get("inquiryPhoto");
            String inquiryMessage = (String)data.get("inquiryMessage");
            String inquiryCreatedtime = (String)data.get("inquiryCreatedTime");
            String hasReply = (String)data.get("hasReply");

            // Created times arrive as dd-MMM-yyyy, hh:mm a and are shown as dd/MM/yyyy, hh:mm a.
            SimpleDateFormat parseDateTimeFormat = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy, hh:mm a", Locale.ENGLISH);
            Date parsedCreatedTime = new Date();
            String displayCreatedTime = "";
            // An unparsable time leaves the date text empty.
            try {
                parsedCreatedTime = parseDateTimeFormat.parse(inquiryCreatedtime);
                displayCreatedTime = dateTimeFormat.format(parsedCreatedTime);

                if (displayCreatedTime.contains("am")) {
                    displayCreatedTime = displayCreatedTime.replace("am", "AM");
                } else if(displayCreatedTime.contains("pm")){
                    displayCreatedTime = displayCreatedTime.replace("pm", "PM");
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Admins get the sender row with name, date and photo; residents get only the separate
            // time row.
            if(isAdmin){
                holder.timeLayout.setVisibility(View.GONE);
                holder.senderLayout.setVisibility(View.VISIBLE);
                holder.senderNameText.setText(inquiryName);
                holder.inquiryDateText.setText(displayCreatedTime);

                // A new ProfilePhotoTask loads the sender photo into this holder on every bind.
                ProfilePhotoTask profilePhotoTask = new ProfilePhotoTask(inquiryPhoto, inquiryGender, holder.senderProgress, holder.senderPhoto);
                profilePhotoTask.execute();
            } else {
                holder.senderLayout.setVisibility(View.GONE);
                holder.timeLayout.setVisibility(View.VISIBLE);
                holder.inquiryDateText2.setText(displayCreatedTime);
            }

            // Stored messages are passed through CommonUtilities.decryptString before display.
            String message = CommonUtilities.decryptString(inquiryMessage);
            holder.inquiryText.setText(message);

            // With more than one reply, the [count] placeholder shows the number, for example "3";
            // otherwise the text is "1 " followed by the reply label.
            if(hasReply.equalsIgnoreCase("Y")){
                ArrayList<HashMap<String, Object>> replies = (ArrayList<HashMap<String, Object>>)data.get("replies");
                holder.replyText.setVisibility(View.VISIBLE);

                if(replies.size() > 1){
                    String count = EventDetailsFragment.this.getResources().getString(R.string.txt_count_replies).replace("[count]", String.valueOf(replies.size()));
                    holder.replyText.setText(count);
                } else {
                    String txtReply = "1 "+EventDetailsFragment.this.getResources().getString(R.string.txt_reply);
                    holder.replyText.setText(txtReply);
                }
            } else if(hasReply.equalsIgnoreCase("N")){
                // Inquiries without replies show a reply prompt only to admins.
                if(isAdmin){
                    holder.replyText.setVisibility(View.VISIBLE);
                    String txtReply = ""+EventDetailsFragment.this.getResources().getString(R.string.txt_reply);
                    holder.replyText.setText(txtReply);
                } else {
                    holder.replyText.setVisibility(View.GONE);
                }
            }

            holder.inquiryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The reply box is hidden once the event has started, expired or been
                    // cancelled.
                    boolean hideReplyBox = (isHappening) ? true : (isCancelled) ? true : (isExpired)? true : false;
                    Fragment newFragment = new EventDetailReplyInquiryFragment();
                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_FROM", "EventDetailsFragment");
                    args.putString("FRAGMENT_FROM_ROOT", fromRoot);
                    args.putString("EventId", eventId);
                    // inquiryId must be an integer string; it is passed under the key "InquirtId"
                    // exactly as the reply screen reads it.
                    args.putInt("InquirtId", Integer.parseInt(inquiryId));
                    // The raw inquiry JSON is passed so the reply screen can find this inquiry and
                    // its replies.
                    args.putString("inquiryArr", inquiriesJson);
                    args.putBoolean("hideReplyBox", hideReplyBox);
                    newFragment.setArguments(args);
                    FragmentTransaction transaction = EventDetailsFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.frame_container, newFragment);
                    transaction.hide(EventDetailsFragment.this);
                    transaction.addToBackStack("EventDetailsFragment");
                    transaction.commit();
                }
            });
        }

        @Override
        public InquiryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row uses the single-inquiry layout.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_single_inquiry, parent, false);
            return new InquiryViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return inquiries.size();
        }

        public class InquiryViewHolder extends RecyclerView.ViewHolder {
            LinearLayout inquiryLayout, senderLayout, timeLayout;
            ProgressBar senderProgress;
            CircleImageView senderPhoto;
            TextView senderNameText, inquiryText, inquiryDateText, inquiryDateText2, replyText;

            public InquiryViewHolder(View view) {
                super(view);
                inquiryLayout = (LinearLayout) view.findViewById(R.id.ll_inquiry);
                senderLayout = (LinearLayout) view.findViewById(R.id.ll_sender);
                timeLayout = (LinearLayout) view.findViewById(R.id.ll_time);
                senderProgress = (ProgressBar) view.findViewById(R.id.pb_sender_photo);
                senderPhoto = (CircleImageView) view.findViewById(R.id.iv_sender_photo);
                senderNameText = (TextView) view.findViewById(R.id.tv_sender_name);
                inquiryText = (TextView) view.findViewById(R.id.tv_inquiry);
                inquiryDateText = (TextView) view.findViewById(R.id.tv_inquiry_datetime);
                inquiryDateText2 = (TextView) view.findViewById(R.id.tv_inquiry_datetime2);
                replyText = (TextView) view.findViewById(R.id.tv_reply);
            }
        }
    }

    /**
     * Renders attachment tiles for both the event and individual notices, using the same map keys.
     * Tapping a tile opens a viewer or starts a download depending on the extension.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {
        private ArrayList<HashMap<String, Object>> attachments = new ArrayList<HashMap<String, Object>>();

        /**
         * Holds the caller's list by reference.
         */
        public AttachmentAdapter(ArrayList<HashMap<String, Object>> listItems) {
            attachments = listItems;
        }

        @Override
        public void onBindViewHolder(AttachmentViewHolder holder, int position) {
            final HashMap<String, Object> data = attachments.get(position);
            Log.d("EventDetailsFragment", "data " + position + ": " + data.toString());

            // The three values are final so the click listener below can read them.
            final String url = (String)data.get("attachmentUrl");
            final String name = (String)data.get("attachmentName");
            final String type = (String)data.get("attachmentType");

            // set up icon specific document type
            if(type.equalsIgnoreCase("doc") || type.equalsIgnoreCase("docx")){
                // The icon is chosen by case-insensitive extension; document, sheet, slide, PDF
                // and text types get their own icon, images and videos share one each.
                holder.photoView.setImageResource(R.drawable.resources_doc);
            } else if(type.equalsIgnoreCase("xls") || type.equalsIgnoreCase("xlsx")){
                holder.photoView.setImageResource(R.drawable.resources_excel);
            } else if(type.equalsIgnoreCase("ppt") || type.equalsIgnoreCase("pptx")){
                holder.photoView.setImageResource(R.drawable.resources_ppt);
            } else if(type.equalsIgnoreCase("pdf")){
                holder.photoView.setImageResource(R.drawable.resources_pdf);
            } else if(type.equalsIgnoreCase("txt")){
                holder.photoView.setImageResource(R.drawable.resources_txt);
            } else if(type.equalsIgnoreCase("png")){
                holder.photoView.setImageResource(R.drawable.resources_image);
            } else if(type.equalsIgnoreCase("jpg") || type.equalsIgnoreCase("jpeg")){
                holder.photoView.setImageResource(R.drawable.resources_image);
            } else if(type.equalsIgnoreCase("avi")){
                holder.photoView.setImageResource(R.drawable.resources_video);
            } else if(type.equalsIgnoreCase("flv")){
                holder.photoView.setImageResource(R.drawable.resources_video);
            } else if(type.equalsIgnoreCase("wmv")){
                holder.photoView.setImageResource(R.drawable.resources_video);
            } else if(type.equalsIgnoreCase("mov")){
                holder.photoView.setImageResource(R.drawable.resources_video);
            } else if(type.equalsIgnoreCase("mp4")){
                holder.photoView.setImageResource(R.drawable.resources_video);
            } else {
                // Unlisted extensions get the generic icon.
                holder.photoView.setImageResource(R.drawable.resources_other);
            }

            holder.fileNameText.setText(name);

            holder.attachmentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Office documents, PDF and text go to the download flow; images and videos
                    // open in the in-app viewer.
                    if(type.equalsIgnoreCase("doc") || type.equalsIgnoreCase("docx") || type.equalsIgnoreCase("xls")
                            || type.equalsIgnoreCase("xlsx") || type.equalsIgnoreCase("ppt") || type.equalsIgnoreCase("pptx")
                            || type.equalsIgnoreCase("pdf") || type.equalsIgnoreCase("txt")){
                        requestDownload(url, type, name);
                        // The pending fields are what the permission callbacks download once
                        // access is granted.
                        pendingUrl = url;
                        pendingType = type;
                        pendingName = name;
                    } else if(type.equalsIgnoreCase("png") || type.equalsIgnoreCase("jpg") || type.equalsIgnoreCase("jpeg")){
                        // png, jpg and jpeg open in the viewer in image mode.
                        openAttachmentViewer(url, type, name, "image");
                    } else if(type.equalsIgnoreCase("avi") || type.equalsIgnoreCase("flv") || type.equalsIgnoreCase("wmv") || type.equalsIgnoreCase("mov") || type.equalsIgnoreCase("mp4")){
                        // avi, flv, wmv, mov and mp4 open in video mode.
                        openAttachmentViewer(url, type, name, "video");
                    } else {
                        // OTHER Type
                        requestDownload(url, type, name);
                        // Unknown types also download and record themselves as pending.
                        pendingUrl = url;
                        pendingType = type;
                        pendingName = name;
                    }
                }
            });
        }

        @Override
        public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Tiles use the attachment grid item layout.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_invoice_details_attachment, parent, false);
            return new AttachmentViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return attachments.size();
        }

        public class AttachmentViewHolder extends RecyclerView.ViewHolder {
            LinearLayout attachmentLayout;
            ImageView photoView;
            TextView fileNameText;

            public AttachmentViewHolder(View view) {
                super(view);
                attachmentLayout = (LinearLayout) view.findViewById(R.id.ll_attachment);
                photoView = (ImageView) view.findViewById(R.id.iv_photo);
                fileNameText = (TextView) view.findViewById(R.id.tv_file_name);
            }
        }
    }

    /**
     * Renders notice rows with sender, date, decrypted message and an optional nested attachment
     * grid.
     */
    public class NoticeAdapter extends RecyclerView.Adapter<NoticeAdapter.NoticeViewHolder> {
        private ArrayList<HashMap<String, Object>> notices = new ArrayList<HashMap<String, Object>>();

        /**
         * Holds the caller's list, which here is noticePreview.
         */
        public NoticeAdapter(ArrayList<HashMap<String, Object>> listItems) {
            notices = listItems;
        }

        @Override
        public void onBindViewHolder(NoticeViewHolder holder, int position) {
            HashMap<String, Object> data = notices.get(position);
            Log.d("EventDetailsFragment", "data " + position + ": " + data.toString());

            final String noticeId = (String)data.get("noticeId");
            // Reads the "noticetName" key exactly as the parser writes it.
            String noticeName = (String)data.get("noticetName");
            String noticeGender = (String)data.get("noticeGender");
            String noticePhoto = (String)data.get("noticePhoto");
            String noticeMessage = (String)data.get("noticeMessage");
            String noticeCreatedtime = (String)data.get("noticeCreatedtime");
            // "Y" or "N" from the parser; "Y" means the map also has an "attachments" list.
            String hasAttachment = (String)data.get("hasAttachment");

            holder.commenterNameText.setText(noticeName);

            // A new ProfilePhotoTask loads the sender photo into this holder on each bind.
            ProfilePhotoTask profilePhotoTask = new ProfilePhotoTask(noticePhoto, noticeGender, holder.commenterProgress, holder.commenterPhoto);
            profilePhotoTask.execute();

            // Same parse and display formats as the inquiry rows.
            SimpleDateFormat parseDateTimeFormat = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy, hh:mm a", Locale.ENGLISH);
            Date parsedCreatedTime = new Date();
            String displayCreatedTime = "";
            try {
                parsedCreatedTime = parseDateTimeFormat.parse(noticeCreatedtime);
                displayCreatedTime = dateTimeFormat.format(parsedCreatedTime);

                if (displayCreatedTime.contains("am")) {
                    displayCreatedTime = displayCreatedTime.replace("am", "AM");
                } else if(displayCreatedTime.contains("pm")){
                    displayCreatedTime = displayCreatedTime.replace("pm", "PM");
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Empty when the created time could not be parsed.
            holder.commentDateText.setText(displayCreatedTime);

            // Messages go through CommonUtilities.decryptString before display.
            String message = CommonUtilities.decryptString(noticeMessage);
            holder.commentText.setText(message);

            // Notices with attachments get a five-column nested grid of AttachmentAdapter tiles,
            // so tapping them follows the same open-or-download rules as event attachments.
            if(hasAttachment.equalsIgnoreCase("Y")){
                ArrayList<HashMap<String, Object>> attachments = (ArrayList<HashMap<String, Object>>)data.get("attachments");
                holder.commentAttachmentList.setVisibility(View.VISIBLE);
                holder.commentAttachmentList.setNestedScrollingEnabled(false);
                // This assigns the fragment's shared gridLayoutManager and attachmentAdapter
                // fields, the same fields the details section uses for event attachments.
                gridLayoutManager = new GridLayoutManager(EventDetailsFragment.this.getActivity(), 5);
                holder.commentAttachmentList.setLayoutManager(gridLayoutManager);
                attachmentAdapter = new AttachmentAdapter(attachments);
                attachmentAdapter.notifyDataSetChanged();

                holder.commentAttachmentList.setAdapter(attachmentAdapter);
            } else if(hasAttachment.equalsIgnoreCase("N")){
                // Rows without attachments hide the nested grid so a recycled holder does not keep
                // an earlier notice's tiles.
                holder.commentAttachmentList.setVisibility(View.GONE);
            }

        }

        @Override
        public NoticeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Uses the comment row layout.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_single_panic_event_comment, parent, false);
            return new NoticeViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return notices.size();
        }

        public class NoticeViewHolder extends RecyclerView.ViewHolder {
            ProgressBar commenterProgress;
            CircleImageView commenterPhoto;
            TextView commenterNameText, commentText, commentDateText;
            RecyclerView commentAttachmentList;

            public NoticeViewHolder(View view) {
                super(view);
                commenterProgress = (ProgressBar) view.findViewById(R.id.pb_commenter_photo);
                commenterPhoto = (CircleImageView) view.findViewById(R.id.iv_commenter_photo);
                commenterNameText = (TextView) view.findViewById(R.id.tv_commenter_name);
                commentText = (TextView) view.findViewById(R.id.tv_comment);
                commentDateText = (TextView) view.findViewById(R.id.tv_comment_datetime);
                commentAttachmentList = (RecyclerView) view.findViewById(R.id.rv_attachment);
            }
        }
    }

    /**
     * Lists participants with name, unit and photo; tapping a row opens that participant's detail
     * screen.
     */
    public class ParticipantAdapter extends RecyclerView.Adapter<ParticipantAdapter.ParticipantViewHolder> {
        private ArrayList<HashMap<String, Object>> participants = new ArrayList<HashMap<String, Object>>();

        /**
         * Holds the caller's list, here participantPreview with at most five entries.
         */
        public ParticipantAdapter(ArrayList<HashMap<String, Object>> listItems) {
            participants = listItems;
        }

        @Override
        public void onBindViewHolder(ParticipantViewHolder holder, int position) {
            HashMap<String, Object> data = participants.get(position);
            Log.d("EventDetailsFragment", "data " + position + ": " + data.toString());

            // Values are final so the click listener can pass them on.
            final String participantName = (String)data.get("participantName");
            final String participantGender = (String)data.get("participantGender");
            final String participantMobile = (String)data.get("participantMobile");
            final String participantEmail = (String)data.get("participantEmail");
            final String participantPhoto = (String)data.get("participantPhoto");
            final String participantUnit = (String)data.get("participantUnit");

            holder.participantNameText.setText(participantName);
            holder.participantUnitText.setText(participantUnit);

            // A new ProfilePhotoTask loads each participant photo on bind.
            ProfilePhotoTask profilePhotoTask = new ProfilePhotoTask(participantPhoto, participantGender, holder.contactProgress, holder.contactPhoto);
            profilePhotoTask.execute();

            holder.participantLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Contact details are passed as separate strings; the detail screen receives
                    // no id.
                    Bundle args = new Bundle();
                    args.putString("FRAGMENT_FROM", "EventDetailsFragment");
                    // The root is the literal "EventDetailsFragment" rather than this fragment's
                    // fromRoot.
                    args.putString("FRAGMENT_FROM_ROOT", "EventDetailsFragment");
                    args.putString("name", participantName);
                    args.putString("gender", participantGender);
                    args.putString("mobile", participantMobile);
                    args.putString("email", participantEmail);
                    args.putString("photo", participantPhoto);
                    args.putString("unit", participantUnit);
                    Fragment contactFragment = new ParticipantDetailFragment();
                    contactFragment.setArguments(args);
                    // Hides this fragment and adds the detail screen in one back-stack entry, so
                    // back returns here.
                    FragmentTransaction transaction = EventDetailsFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.hide(EventDetailsFragment.this);
                    transaction.add(R.id.frame_container, contactFragment);
                    transaction.addToBackStack("EventDetailsFragment");
                    transaction.commit();
                }
            });
        }

        @Override
        public ParticipantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Uses the participant row layout.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_single_participant2, parent, false);
            return new ParticipantViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return participants.size();
        }

        public class ParticipantViewHolder extends RecyclerView.ViewHolder {
            LinearLayout participantLayout;
            ProgressBar contactProgress;
            CircleImageView contactPhoto;
            TextView participantNameText, participantUnitText;

            public ParticipantViewHolder(View view) {
                super(view);
                participantLayout = (LinearLayout) view.findViewById(R.id.ll_participant);
                contactProgress = (ProgressBar) view.findViewById(R.id.pb_contact_photo);
                contactPhoto = (CircleImageView) view.findViewById(R.id.iv_contact_photo);
                participantNameText = (TextView) view.findViewById(R.id.tv_participant_name);
                participantUnitText = (TextView) view.findViewById(R.id.tv_participant_unit);
            }
        }
    }

    // Local Adapter class for ViewPager
    public class GalleryPagerAdapter extends PagerAdapter {
        /**
         * Refers to the fragment's galleryImages list of bitmap maps.
         */
        private ArrayList<HashMap<String, Object>> images;
        private LayoutInflater inflater;

        /**
         * The context inflater set here is replaced on each instantiateItem call.
         */
        public GalleryPagerAdapter(Context context, ArrayList<HashMap<String, Object>> listImages) {
            images = listImages;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Builds one page per gallery image; every page is in image mode, with video and
         * unsupported-file views hidden.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final View imgDisplay;
            // Fetches a fresh inflater from the activity for each page.
            inflater = (LayoutInflater) EventDetailsFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated without a parent and added to the container below, which the pager requires
            // of instantiateItem.
            imgDisplay = inflater.inflate(R.layout.view_pager_image_video, null);

            RelativeLayout attachRelativeLayout = (RelativeLayout) imgDisplay.findViewById(R.id.rl_attach);
            ImageView attachImage = (ImageView) imgDisplay.findViewById(R.id.img_attach);
            VideoView attachVideo = (VideoView)imgDisplay.findViewById(R.id.vv_attach);
            LinearLayout overlayLayout = (LinearLayout) imgDisplay.findViewById(R.id.ll_video_overlay);
            ProgressBar progressBar = (ProgressBar) imgDisplay.findViewById(R.id.pBar);
            LinearLayout unSupportFileLayout = (LinearLayout) imgDisplay.findViewById(R.id.ll_unsupport_file);

            Log.d("EventDetailsFragment", "image: " + images.size() + " " + images);
            // The bitmap comes from the map built by addGalleryImage.
            Bitmap bmpImage = (Bitmap)images.get(position).get("image");

            // Image file
            attachImage.setVisibility(View.VISIBLE);
            // Video, overlay and unsupported-file views are hidden because gallery pages only show
            // images.
            attachVideo.setVisibility(View.GONE);
            overlayLayout.setVisibility(View.GONE);
            unSupportFileLayout.setVisibility(View.GONE);

            // The bitmap was loaded in the background, so the progress bar is hidden at once.
            attachImage.setImageBitmap(bmpImage);
            progressBar.setVisibility(View.GONE);
            // Tapping the page opens the full-screen viewer at this position.
            setImageClickListener(attachImage, position, attachRelativeLayout);

            // Add the view to ViewPager
            container.addView(imgDisplay);

            // The returned view is the key isViewFromObject compares against.
            return imgDisplay;
        }

        @Override
        public int getCount() {
            // One page per bitmap entry.
            return images.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view the pager no longer keeps.
            container.removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are matched by identity because instantiateItem returns the view itself.
            return view == object;
        }
    }
}
