/*
 * Shows the full record of one panic event loaded from a web service. It covers the sender and a
 * call button, the reported location and the home unit, the on, off and response times, contacts
 * in three lists, up to four photos, and comments with attachments. onCreate reads the session
 * token, the user type and the fragment arguments; onCreateView then runs bindViews, which ends by
 * calling fetchPanicDetails, and after that setClickListeners. fetchPanicDetails empties the
 * shared lists and starts FetchDetailsTask, whose background step parses the reply into fields and
 * lists that its onPostExecute turns into views and adapters. Acknowledging runs AcknowledgeTask,
 * which fetches again on success. Calls and downloads go through a runtime-permission flow whose
 * callbacks read the pendingPhone and pending file fields.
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
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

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

import app.defect.model.NotificationSettings;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Child screens (the comment list, add comment and the map) are added on top in
 * R.id.frame_container while this fragment is only hidden. Because it is not replaced, its fields,
 * lists and views stay as they are until the back stack returns to it.
 */
public class PanicEventDetailsFragment extends Fragment
{
    private ImageButton navigateBackButton, callButton;
    private TextView hostNameText, senderNameText, currentLocationText, residentAddressText, panicOnText,
            panicOffText, responseTimeText, pageCountText, viewAllCommentsText, emergencyTypeText;
    /**
     * Each collapsible section has a pair of arrow images. The Vert one is visible while the
     * section is open and the Horz one while it is closed. The toggle handlers in
     * setClickListeners switch both arrows together with the content layout.
     */
    private ImageView locateCurrentIcon, responseTypeIcon, detailsVertIndicator,
            detailsHorzIndicator, emergencyVertIndicator, emergencyHorzIndicator, managementVertIndicator,
            managementHorzIndicator, guardVertIndicator, guardHorzIndicator, imagesVertIndicator, imagesHorzIndicator,
            commentVertIndicator, commentHorzIndicator;
    private Button acknowledgeButton, leaveCommentButton;
    private LinearLayout senderLayout, socialMediaLayout, detailsTitleLayout, detailsLayout, emergencyTitleLayout,
            emergencyLayout, managementTitleLayout, managementLayout, guardTitleLayout, guardLayout, imagesTitleLayout,
            imagesLayout, noImagesLayout, commentTitleLayout, commentLayout, noCommentLayout, acknowledgeLayout;
    private RelativeLayout currentLocationLayout, residentAddressLayout;
    private CircleImageView senderPhotoView;
    private ProgressBar senderProgress, imagesProgress;
    /**
     * The four lists are filled only in FetchDetailsTask.onPostExecute, and only when their
     * backing list is non-empty; empty lists get no adapter at all.
     */
    private RecyclerView emergencyContactList, managementTeamList, guardHouseList, commentList;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * onPostExecute creates the three contact adapters and the comment adapter anew on every
     * successful fetch. CommentAdapter overwrites attachmentAdapter for each comment row that has
     * attachments, so the field refers only to the adapter of the last such row bound.
     */
    private RecyclerView.Adapter emergencyContactAdapter, managementTeamAdapter, guardHouseAdapter, commentAdapter,
            attachmentAdapter;
    private GridLayoutManager gridLayoutManager;
    /**
     * The pager shows the bitmaps collected by addImage, and pageCountText shows the one-based
     * page number over the total.
     */
    private ViewPager imagePager;
    private ImagePagerAdapter imagePagerAdapter;

    /**
     * These three helpers are created in onCreate from the application context.
     * notificationSettings is used only by the back button, to clear the state left when a
     * notification dialog opened this screen.
     */
    private SessionManager sessionManager;
    private AccountSettingManager accountSettingManager;
    private NotificationSettings notificationSettings;

    /**
     * token and userType come from the session in onCreate, and panicId, fragmentFromRoot and
     * eventType come from the arguments. FetchDetailsTask.doInBackground writes the long run of
     * string fields after acknowledgeAction on a worker thread, and onPostExecute reads them on
     * the main thread after the task completes. pendingPhone holds the number to dial once call
     * permission is granted.
     */
    private String token = "", userType = "", fragmentFrom, fragmentFromRoot = "", panicId, detailAction = "getPanicEventDetail2",
            eventType, acknowledgeAction = "acknowledgePanicIncident",

    senderName, senderGender, senderPhoto, senderMobile, senderUnit, unitLatitude, unitLongitude, location, latitude,
            longitude, panicStart, panicEnd, acknowledged, acknowledgedType, acknowledgedTime, photo1, photo2, photo3, photo4,
            contactsJson, contactType, contactGroupJson, contactName, contactGender, contactPhoto, contactMobile, commenterName,
            commenterGender, commenterPhoto, commentText, commentDate, commentsJson, attachmentName, attachmentType,
            attachmentFile, attachmentJson, pendingPhone;

    /**
     * Only the details section starts open, and each header click flips its own flag.
     * commentAllowed stays true unless the policy check in onCreate turns it off. It matters only
     * when the event has no comments, where it decides whether STAFF and OWNER users see the
     * leave-comment button.
     */
    private boolean detailsExpanded = true, emergencyExpanded = false, managementExpanded = false, guardExpanded = false,
            imagesExpanded = false, commentsExpanded = false, commentAllowed = true;
    /**
     * Dialing directly needs both entries granted. Index 0 alone serves as the key of the "asked
     * before" flag in permissionPrefs and as the permission rechecked after returning from app
     * settings with code 101.
     */
    String[] callPermissions = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};
    /**
     * Both tasks write isSuccess and errorMessage, so the values are those of whichever task ran
     * last. Boolean.parseBoolean yields true only for the text "true" in any letter case, so any
     * other reply value counts as failure.
     */
    Boolean isSuccess;
    Bitmap currentBitmap;
    private Handler handler = new Handler();
    private Runnable pendingRunnable = null;
    /**
     * Holds the whole "data" array of the most recent successful fetch; the views are built from
     * the fields and lists parsed out of it, not from the array itself.
     */
    JSONArray panicDataArray;
    String errorMessage;

    /**
     * Keys are permission names. A true value records that this screen has already asked for that
     * permission at least once. When Android reports no rationale to show, the code treats a true
     * value as "cannot ask in-app any more" and offers the app-settings dialog instead of a new
     * request.
     */
    private SharedPreferences permissionPrefs;
    /**
     * Both tasks reuse this one parameter object. Each task puts the same three keys, so a later
     * request overwrites the earlier values instead of adding new ones.
     */
    MultipartParams requestParams = new MultipartParams();
    /**
     * The reply map of the last request sent by either task. Both tasks read its "success" and
     * "error" entries, and FetchDetailsTask also reads "data".
     */
    HashMap<String, Object> responseMap;

    /**
     * The shared loader singleton. addImage calls its loadImageSync from the fetch task's worker
     * thread, which blocks that thread while each photo loads.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * addImage grows imageBitmaps and imagePaths in step, so index n in both refers to the same
     * photo: the bitmaps feed the pager and the paths go to the full-screen viewer.
     * FetchDetailsTask fills the contact lists and comments, and fetchPanicDetails empties them
     * before each fetch. commentAttachments is replaced by a new list for every parsed comment.
     */
    ArrayList<HashMap<String, Object>> imageBitmaps = new ArrayList<>(), imagePaths = new ArrayList<>(),
            residentContacts = new ArrayList<>(), adminContacts = new ArrayList<>(), guardContacts = new ArrayList<>(),
            comments = new ArrayList<>(), commentAttachments = new ArrayList<>();

    /**
     * onCreate creates loadingDialog once, and both tasks show and dismiss it. downloadFile
     * creates a new downloadDialog for each download, and the download thread updates it.
     */
    ProgressDialog loadingDialog, downloadDialog;
    private AlertDialog errorDialog;

    /**
     * The framework recreates fragments through a public no-argument constructor, so every input
     * arrives through the arguments bundle read in onCreate.
     */
    public PanicEventDetailsFragment()
    {
    }

    /**
     * Attaches handlers to the views found by bindViews, so it must run after that method;
     * onCreateView calls them in this order.
     */
    public void setClickListeners()
    {
        navigateBackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // When the screen's root is NotificationDialogActivity, leaving goes through the
                // activity's own back handling. Otherwise only the top back stack entry is popped,
                // which shows again the fragment that was hidden beneath this one.
                if (fragmentFromRoot.equalsIgnoreCase("NotificationDialogActivity"))
                {
                    getActivity().onBackPressed();
                }else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }

                // If a notification dialog triggered this screen, the flag is cleared and the
                // notification setting is sent again. The dialog type is looked up with "MS" and
                // the current user type.
                if (notificationSettings.isDialogTriggered())
                {
                    notificationSettings.clearDialogTriggered();
                    CommonUtilities.updateNotificationSetting(getActivity(), notificationSettings.getDialogType("MS", userType), userType);
                }
            }
        });

        callButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The number is stored before dialing. If permission has to be requested first,
                // onRequestPermissionsResult with code 100 or onActivityResult with code 101 can
                // then dial the same number later.
                pendingPhone=senderMobile;
                callPhone(senderMobile);
            }
        });

        acknowledgeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button can only be reached while acknowledgeLayout is visible, which
                // onPostExecute allows only for security-guard user types on events not yet
                // acknowledged.
                acknowledgePanic();
            }
        });

        leaveCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The comment screen receives this screen's name as FRAGMENT_FROM, the same root
                // as this one and the event id, so it works on the same panic event and can pass
                // the root on.
                Fragment addCommentFragment = new AddCommentFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "PanicEventDetailsNewFragment");
                bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                bundle.putString("PanicId", panicId);
                addCommentFragment.setArguments(bundle);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Adding and hiding keeps this fragment alive underneath. With a replace, its view
                // would be rebuilt on return, and bindViews would start another fetch.
                transaction.add(R.id.frame_container, addCommentFragment);
                transaction.hide(PanicEventDetailsFragment.this);
                // The transaction goes on the back stack under this screen's name, so popping it
                // undoes both the add and the hide in one step.
                transaction.addToBackStack("PanicEventDetailsNewFragment");
                transaction.commit();
            }
        });

        viewAllCommentsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the full comment list for this panic id with the same add, hide and
                // back-stack steps as the leave-comment button.
                Fragment commentListFragment = new PanicCommentsFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "PanicEventDetailsNewFragment");
                bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                bundle.putString("PanicId", panicId);
                commentListFragment.setArguments(bundle);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.frame_container, commentListFragment);
                transaction.hide(PanicEventDetailsFragment.this);
                transaction.addToBackStack("PanicEventDetailsNewFragment");
                transaction.commit();
            }
        });

        currentLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the event's reported location text and coordinates. onPostExecute makes
                // this row unclickable when the location text is empty, so the map never opens
                // without a place name.
                Fragment locationFragment = new PanicLocationFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "PanicEventDetailsNewFragment");
                bundle.putString("Location", location);
                bundle.putString("Latitude", latitude);
                bundle.putString("Longitude", longitude);
                locationFragment.setArguments(bundle);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.frame_container, locationFragment);
                transaction.hide(PanicEventDetailsFragment.this);
                transaction.addToBackStack("PanicEventDetailsNewFragment");
                transaction.commit();
            }
        });

        residentAddressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the same map screen with the sender's home unit and its coordinates.
                // Unlike the current-location row, nothing in this screen disables this row when
                // those values are empty.
                Fragment locationFragment = new PanicLocationFragment();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "PanicEventDetailsNewFragment");
                bundle.putString("Location", senderUnit);
                bundle.putString("Latitude", unitLatitude);
                bundle.putString("Longitude", unitLongitude);
                locationFragment.setArguments(bundle);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.frame_container, locationFragment);
                transaction.hide(PanicEventDetailsFragment.this);
                transaction.addToBackStack("PanicEventDetailsNewFragment");
                transaction.commit();
            }
        });

        // Every section header works the same way. The flag says whether the content is open; a
        // click hides or shows the content layout and swaps the vertical and horizontal arrows,
        // then flips the flag.
        detailsTitleLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (detailsExpanded)
                {
                    detailsLayout.setVisibility(View.GONE);
                    detailsVertIndicator.setVisibility(View.GONE);
                    detailsHorzIndicator.setVisibility(View.VISIBLE);
                    detailsExpanded = false;
                }
                else
                {
                    detailsLayout.setVisibility(View.VISIBLE);
                    detailsVertIndicator.setVisibility(View.VISIBLE);
                    detailsHorzIndicator.setVisibility(View.GONE);
                    detailsExpanded = true;
                }
            }
        });

        // onPostExecute hides the emergency header and content when there are no resident
        // contacts, so this toggle only acts while the section has entries.
        emergencyTitleLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (emergencyExpanded)
                {
                    emergencyLayout.setVisibility(View.GONE);
                    emergencyVertIndicator.setVisibility(View.GONE);
                    emergencyHorzIndicator.setVisibility(View.VISIBLE);
                    emergencyExpanded = false;
                }
                else
                {
                    emergencyLayout.setVisibility(View.VISIBLE);
                    emergencyVertIndicator.setVisibility(View.VISIBLE);
                    emergencyHorzIndicator.setVisibility(View.GONE);
                    emergencyExpanded = true;
                }
            }
        });

        // Management section toggle. onPostExecute hides this header and its content when the
        // ADMIN contact list is empty.
        managementTitleLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (managementExpanded)
                {
                    managementLayout.setVisibility(View.GONE);
                    managementVertIndicator.setVisibility(View.GONE);
                    managementHorzIndicator.setVisibility(View.VISIBLE);
                    managementExpanded = false;
                }
                else
                {
                    managementLayout.setVisibility(View.VISIBLE);
                    managementVertIndicator.setVisibility(View.VISIBLE);
                    managementHorzIndicator.setVisibility(View.GONE);
                    managementExpanded = true;
                }
            }
        });

        // Guard house section toggle. onPostExecute hides this header and its content when the
        // GUARD contact list is empty.
        guardTitleLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (guardExpanded)
                {
                    guardLayout.setVisibility(View.GONE);
                    guardVertIndicator.setVisibility(View.GONE);
                    guardHorzIndicator.setVisibility(View.VISIBLE);
                    guardExpanded = false;
                }
                else
                {
                    guardLayout.setVisibility(View.VISIBLE);
                    guardVertIndicator.setVisibility(View.VISIBLE);
                    guardHorzIndicator.setVisibility(View.GONE);
                    guardExpanded = true;
                }
            }
        });

        // Images section toggle. The header stays visible with no photos, and onPostExecute then
        // shows noImagesLayout inside the content instead of the pager.
        imagesTitleLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (imagesExpanded)
                {
                    imagesLayout.setVisibility(View.GONE);
                    imagesVertIndicator.setVisibility(View.GONE);
                    imagesHorzIndicator.setVisibility(View.VISIBLE);
                    imagesExpanded = false;
                }
                else
                {
                    imagesLayout.setVisibility(View.VISIBLE);
                    imagesVertIndicator.setVisibility(View.VISIBLE);
                    imagesHorzIndicator.setVisibility(View.GONE);
                    imagesExpanded = true;
                }
            }
        });

        // Comments section toggle. With no comments the content shows noCommentLayout and, for
        // some user types, the leave-comment button.
        commentTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (commentsExpanded)
                {
                    commentLayout.setVisibility(View.GONE);
                    commentVertIndicator.setVisibility(View.GONE);
                    commentHorzIndicator.setVisibility(View.VISIBLE);
                    commentsExpanded = false;
                }
                else
                {
                    commentLayout.setVisibility(View.VISIBLE);
                    commentVertIndicator.setVisibility(View.VISIBLE);
                    commentHorzIndicator.setVisibility(View.GONE);
                    commentsExpanded = true;
                }
            }
        });
    }

    /**
     * Dials without checking permissions, so it is only called after a grant has been confirmed:
     * from code 100 in onRequestPermissionsResult and from code 101 in onActivityResult. The
     * chooser lets the user pick the app that handles the call.
     */
    private void startCall(String phone)
    {
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)), getActivity().getResources().getString(R.string.txt_action_no_app)));
        // Sets the same CommonUtilities flag that the granted branch of callPhone sets after
        // starting a call.
        CommonUtilities.isAdvertisementEnabled = true;
    }

    /**
     * Only page selection matters here. onPostExecute attaches this listener once the pager has
     * its adapter.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
    {

        @Override
        public void onPageScrollStateChanged(int position) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Pages are zero-based while the counter is one-based: with three photos, selecting
            // position 1 shows "2/3".
            pageCountText.setText((position + 1) + "/" + imageBitmaps.size());
        }
    };

    /**
     * Sends the acknowledgement only when the network is available and the device check passes.
     * The device check is consulted only after the network check succeeds. Either failure
     * dismisses the shared progress dialog and shows a message instead, and no task is started.
     */
    private void acknowledgePanic()
    {
        if(CommonUtilities.isNetworkAvailable(getActivity()))
        {
            if(CommonUtilities.isDeviceCheckPassed())
            {
                AcknowledgeTask acknowledgeTask = new AcknowledgeTask(acknowledgeAction, token, panicId);
                acknowledgeTask.execute();
                // Runs right after execute returns, before the server replies, because the task's
                // request runs on a background thread.
                CommonUtilities.isLoggedInFlag = false;
            }
            else
            {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), msg, false);
            }
        }
        else
        {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), msg, false);
        }
    }

    /**
     * Applies the same network check and device check as acknowledgePanic before loading, and
     * shows the matching message when either fails.
     */
    private void fetchPanicDetails()
    {
        if(CommonUtilities.isNetworkAvailable(getActivity()))
        {
            if(CommonUtilities.isDeviceCheckPassed())
            {
                // FetchDetailsTask only appends to these lists, so they are emptied first. Without
                // this step, the reload after a successful acknowledgement would show each
                // contact, comment and photo twice.
                residentContacts.clear();
                adminContacts.clear();
                guardContacts.clear();
                comments.clear();
                commentAttachments.clear();
                imageBitmaps.clear();
                imagePaths.clear();
                FetchDetailsTask fetchDetailsTask = new FetchDetailsTask(detailAction, token, panicId);
                fetchDetailsTask.execute();
                CommonUtilities.isLoggedInFlag = false;
            }
            else
            {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), msg, false);
            }
        }
        else
        {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), msg, false);
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Drops any queued run of pendingRunnable so that it cannot reach views that have just
        // been destroyed.
        handler.removeCallbacks(pendingRunnable);
    }

    /**
     * Copies every needed view from the inflated layout into the fields, sets the fixed header
     * text and ends by starting the fetch. Each creation of this fragment's view therefore
     * triggers a new network load.
     */
    public void bindViews(View v)
    {
        navigateBackButton = (ImageButton) v.findViewById(R.id.img_navigate_back);
        hostNameText = (TextView) v.findViewById(R.id.tv_host_name);
        LinearLayout rootLayout = (LinearLayout) v.findViewById(R.id.ll_root);
        senderLayout = (LinearLayout) v.findViewById(R.id.ll_sender);
        socialMediaLayout = (LinearLayout) v.findViewById(R.id.ll_social_media);
        acknowledgeLayout = (LinearLayout) v.findViewById(R.id.ll_acknowledge);
        detailsTitleLayout = (LinearLayout) v.findViewById(R.id.ll_details_title);
        detailsLayout = (LinearLayout) v.findViewById(R.id.ll_details_contents);
        LinearLayout currentLocationTitleLayout = (LinearLayout) v.findViewById(R.id.ll_current_location);
        LinearLayout residentAddressTitleLayout = (LinearLayout) v.findViewById(R.id.ll_resident_address);
        LinearLayout panicOnTitleLayout = (LinearLayout) v.findViewById(R.id.ll_panic_button_on);
        LinearLayout panicOffTitleLayout = (LinearLayout) v.findViewById(R.id.ll_panic_button_off);
        LinearLayout responseTimeTitleLayout = (LinearLayout) v.findViewById(R.id.ll_response_time);
        emergencyTitleLayout = (LinearLayout) v.findViewById(R.id.ll_emergency_contact_title);
        emergencyLayout = (LinearLayout) v.findViewById(R.id.ll_emergency_contact_contents);
        managementTitleLayout = (LinearLayout) v.findViewById(R.id.ll_management_team_title);
        managementLayout = (LinearLayout) v.findViewById(R.id.ll_management_team_contents);
        guardTitleLayout = (LinearLayout) v.findViewById(R.id.ll_guard_house_title);
        guardLayout = (LinearLayout) v.findViewById(R.id.ll_guard_house_contents);
        imagesTitleLayout = (LinearLayout) v.findViewById(R.id.ll_images_title);
        imagesLayout = (LinearLayout) v.findViewById(R.id.ll_images_contents);
        noImagesLayout = (LinearLayout) v.findViewById(R.id.ll_no_images);
        commentTitleLayout = (LinearLayout) v.findViewById(R.id.ll_comment_title);
        commentLayout = (LinearLayout) v.findViewById(R.id.ll_comment_contents);
        noCommentLayout = (LinearLayout) v.findViewById(R.id.ll_no_comment);
        currentLocationLayout = (RelativeLayout) v.findViewById(R.id.rl_current_location);
        residentAddressLayout = (RelativeLayout) v.findViewById(R.id.rl_resident_address);
        senderPhotoView = (CircleImageView) v.findViewById(R.id.iv_sender_photo);
        callButton = (ImageButton) v.findViewById(R.id.ib_call);
        locateCurrentIcon = (ImageView) v.findViewById(R.id.iv_locate_current_location);
        ImageView locateResidentIcon = (ImageView) v.findViewById(R.id.iv_locate_resident_address);
        responseTypeIcon = (ImageView) v.findViewById(R.id.iv_response_type);
        detailsVertIndicator = (ImageView) v.findViewById(R.id.iv_indicator_vert_details);
        detailsHorzIndicator = (ImageView) v.findViewById(R.id.iv_indicator_horz_details);
        emergencyVertIndicator = (ImageView) v.findViewById(R.id.iv_indicator_vert_emergency_contact);
        emergencyHorzIndicator = (ImageView) v.findViewById(R.id.iv_indicator_horz_emergency_contact);
        managementVertIndicator = (ImageView) v.findViewById(R.id.iv_indicator_vert_management_team);
        managementHorzIndicator = (ImageView) v.findViewById(R.id.iv_indicator_horz_management_team);
        guardVertIndicator = (ImageView) v.findViewById(R.id.iv_indicator_vert_guard_house);
        guardHorzIndicator = (ImageView) v.findViewById(R.id.iv_indicator_horz_guard_house);
        imagesVertIndicator = (ImageView) v.findViewById(R.id.iv_indicator_vert_images);
        imagesHorzIndicator = (ImageView) v.findViewById(R.id.iv_indicator_horz_images);
        commentVertIndicator = (ImageView) v.findViewById(R.id.iv_indicator_vert_comment);
        commentHorzIndicator = (ImageView) v.findViewById(R.id.iv_indicator_horz_comment);
        acknowledgeButton = (Button) v.findViewById(R.id.btn_acknowldge);
        leaveCommentButton = (Button) v.findViewById(R.id.btn_leave_comment);
        senderNameText = (TextView) v.findViewById(R.id.tv_sender_name);
        currentLocationText = (TextView) v.findViewById(R.id.tv_current_location);
        residentAddressText = (TextView) v.findViewById(R.id.tv_resident_address);
        panicOnText = (TextView) v.findViewById(R.id.tv_panic_button_on);
        panicOffText = (TextView) v.findViewById(R.id.tv_panic_button_off);
        responseTimeText = (TextView) v.findViewById(R.id.tv_response_time);
        pageCountText = (TextView) v.findViewById(R.id.tv_page_count);
        viewAllCommentsText = (TextView) v.findViewById(R.id.tv_view_all_comments);
        emergencyTypeText = (TextView) v.findViewById(R.id.tv_emergency_type);
        emergencyContactList = (RecyclerView) v.findViewById(R.id.rv_emergency_contact);
        managementTeamList = (RecyclerView) v.findViewById(R.id.rv_management_team);
        guardHouseList = (RecyclerView) v.findViewById(R.id.rv_guard_house);
        commentList = (RecyclerView) v.findViewById(R.id.rv_comment);
        senderProgress = (ProgressBar) v.findViewById(R.id.pb_sender_photo);
        imagesProgress = (ProgressBar) v.findViewById(R.id.pb_images);
        imagePager = (ViewPager) v.findViewById(R.id.vp_images);

        // The header always shows the fixed emergency-event string. The event type passed in the
        // arguments is shown separately, in emergencyTypeText.
        hostNameText.setText(getResources().getString(R.string.txt_emergency_event));
        // The four lists sit inside the page's own layout. Nested scrolling is turned off on each
        // so that a scroll on a list is not handed on as a nested scroll to the enclosing
        // container.
        emergencyContactList.setNestedScrollingEnabled(false);
        managementTeamList.setNestedScrollingEnabled(false);
        guardHouseList.setNestedScrollingEnabled(false);
        commentList.setNestedScrollingEnabled(false);
        // Must come after every lookup above, because the task's onPostExecute writes into these
        // views.
        fetchPanicDetails();
    }

    /**
     * Runs before onCreateView, so token, userType, panicId and commentAllowed are all set before
     * bindViews starts the fetch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Built once here and reused by both tasks. Each task replaces the dialog's content view
        // with the loading layout after showing it.
        loadingDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.load();
        // Only token and userType are kept in fields. token goes with every request, and userType
        // decides which buttons onPostExecute reveals.
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        String id = user.get("userid");
        String name = user.get("username");
        String condoId = user.get("condoid");
        String companyID = user.get("companyid");

        Log.d("PanicEventDetailsNewFragment", "usertype: " + userType);
        // Without arguments, panicId stays null and fragmentFromRoot stays empty, so the back
        // button takes the popBackStack branch.
        Bundle bundle = this.getArguments();
        if (bundle != null)
        {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            // The root is forwarded unchanged to the comment screens and decides how the back
            // button leaves this screen.
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            panicId = bundle.getString("PanicId");
            // The server reply does not supply the event type; onPostExecute shows this argument
            // as the emergency type text as given.
            eventType = bundle.getString("EventType");
            Log.d("PanicEventDetailsNewFragment", "bundle: " + bundle + fragmentFrom);
        }

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        accountSettingManager.getSettingsSnapshot();
        // The policy entry is consulted only when CommonUtilities.isFormatChecked is true and
        // adPolicyMap is non-empty. Once the map is non-empty it is read without a presence check,
        // so it has to hold a REPORT_EMERGENCY_EVENT_HISTORY entry. A not-allowed entry turns
        // commentAllowed off.
        if (CommonUtilities.isFormatChecked)
        {
            if (!CommonUtilities.adPolicyMap.isEmpty())
            {
                if (!CommonUtilities.adPolicyMap.get("REPORT_EMERGENCY_EVENT_HISTORY").isAllowed())
                {
                    commentAllowed = false;
                }
            }
        }

        notificationSettings = new NotificationSettings(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_panic_event_details, container, false);

        // bindViews must run first, because setClickListeners attaches handlers to the fields it
        // fills.
        bindViews(view);
        setClickListeners();

        return view;
    }

    /**
     * Used for image and video attachments. AttachmentAdapter's click handler sets formatType to
     * "image" or "video", and the viewer activity receives the file location, type and name as
     * extras.
     */
    public void openMediaViewer(String attachmentFile, String attachmentType, String attachmentName, String formatType)
    {
        Intent mediaIntent = new Intent(getActivity(), ViewImageVideoActivity.class);
        mediaIntent.putExtra("attachmentFile", attachmentFile);
        mediaIntent.putExtra("attachmentType", attachmentType);
        mediaIntent.putExtra("attachmentName", attachmentName);
        mediaIntent.putExtra("formatType", formatType);
        getActivity().startActivity(mediaIntent);
    }

    public void openImagePager(int position)
    {
        Intent imagePagerIntent = new Intent(getActivity(), ViewImageViewPagerActivity.class);
        // Sends the whole imagePaths list with the tapped index. Because imagePaths and
        // imageBitmaps share indices, page n of this pager opens the same photo at n in the
        // viewer.
        imagePagerIntent.putExtra("images", imagePaths);
        imagePagerIntent.putExtra("image_position", position);
        getActivity().startActivity(imagePagerIntent);
    }

    /**
     * Downloads at once when storage permission is granted. Otherwise there are three paths: a
     * rationale dialog whose ALLOW asks with code 102; a dialog leading to app settings, which
     * returns with code 103, when no rationale is due but the flag says the user was asked before;
     * or, on a first ask, a direct request with code 102. Both codes end in downloadFile with the
     * pending file fields.
     */
    public void checkStoragePermissionAndDownload(final String attachmentFile, final String attachmentType, final String attachmentName)
    {
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(getActivity());
                TextView tv = new TextView(getActivity());
                tv.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                tv.setTextColor(getResources().getColor(R.color.common_text_color));
                tv.setTypeface(Typeface.SERIF, Typeface.BOLD);
                tv.setTextSize(18);
                tv.setPadding(60,50,0,0);
                builder.setCustomTitle(tv);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets IOI Community storage and access information like photos on your phone and its SD card."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                        // The system prompt answers in onRequestPermissionsResult under code 102.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();

            } else {

                // No rationale is due here, which happens both on a first ask and after a
                // permanent refusal; the stored flag tells the two apart.
                if (permissionPrefs.getBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, false))
                {
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(getActivity());
                    TextView tv = new TextView(getActivity());
                    tv.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    tv.setTextColor(getResources().getColor(R.color.common_text_color));
                    tv.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    tv.setTextSize(18);
                    tv.setPadding(60,50,0,0);
                    builder.setCustomTitle(tv);
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets IOI Community storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            // Code 103 makes onActivityResult check the permission again on return
                            // and resume the pending download if it is now granted.
                            startActivityForResult(intent, 103);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                }
                else {
                    // First ask: goes straight to the system prompt without any explanation
                    // dialog.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                }
            }

            // The flag is set on every pass through the not-granted branch, whichever dialog was
            // shown. The next time no rationale is due, the settings dialog is offered instead of
            // a request.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            editor.commit();
        }
        else
        {
            downloadFile(attachmentFile, attachmentType, attachmentName);
            // Sets the CommonUtilities menu flag after the download has been started on this
            // direct path.
            CommonUtilities.isMenuOpen = true;
        }
    }

    /**
     * "FILE" shows the file-open failure text and "ACK" the acknowledge failure text, matched
     * ignoring case. Any other value keeps whatever message the dialog_common layout defines.
     */
    private void showErrorDialog(String type)
    {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(v);
        // The dialog cannot be closed by the back key or an outside touch, so only the OK button
        // wired below closes it.
        alertDialogBuilder.setCancelable(false);

        LinearLayout lLayout;
        ImageView icon;
        Button okBtn;
        TextView msgTxt;

        lLayout = (LinearLayout) v.findViewById(R.id.layout_root);
        icon = (ImageView) v.findViewById(R.id.img_icon);
        okBtn = (Button) v.findViewById(R.id.btn_ok);
        msgTxt = (TextView) v.findViewById(R.id.tv_msg);

        try
        {
            icon.setImageResource(R.drawable.icon_alert);

            if (type.equalsIgnoreCase("FILE"))
            {
                msgTxt.setText(getResources().getString(R.string.txt_file_failed_open_msg));
            }
            else if (type.equalsIgnoreCase("ACK"))
            {
                msgTxt.setText(getResources().getString(R.string.txt_acknowledge_failed_msg));
            }
        }
        catch (Exception e)
        {
            // A failure while filling the icon or text is only logged, and the dialog is still
            // created and shown.
            Log.e("PanicEventDetailsNewFragment", ""+e.getMessage());
        }

        errorDialog = alertDialogBuilder.create();
        // The window background is made transparent so that only the inflated dialog_common layout
        // is drawn.
        errorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        errorDialog.show();

        // Attached after show, which is still before the user can tap. It dismisses the dialog
        // held in errorDialog, which at this point is the one just created.
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                errorDialog.dismiss();
            }
        });

    }

    /**
     * The attachment waiting for storage permission. AttachmentAdapter sets these fields when a
     * download is chosen, and the code 102 and 103 callbacks pass them to downloadFile.
     */
    private String pendingFile = "", pendingType = "", pendingName = "";
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 102 comes from the storage requests in checkStoragePermissionAndDownload and from
        // the re-request offered just below.
        if (requestCode == 102)
        {
            // An empty result array, which arrives when the request is interrupted, counts as
            // denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                downloadFile(pendingFile, pendingType, pendingName);
            }
            else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The user refused but may still be asked again. The reason is shown once more,
                // with an ALLOW button that repeats the request under the same code.
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(getActivity());
                TextView tv = new TextView(getActivity());
                tv.setText(getResources().getString(R.string.txt_allow_ineighbour_storage));
                tv.setTextColor(getResources().getColor(R.color.common_text_color));
                tv.setTypeface(Typeface.SERIF, Typeface.BOLD);
                tv.setTextSize(18);
                tv.setPadding(60,50,0,0);
                builder.setCustomTitle(tv);
                builder.setMessage("This lets IOI Community store and access information like photos on your phone and its SD card.");
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }
            else
            {
                // Refused with no rationale due: the user sees a toast and gets no further prompt.
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
            }
        }
        else if (requestCode == 100)
        {
            // An empty result counts as not granted
            boolean allowed = grantResults.length > 0;
            // Every result must be granted. With [GRANTED, DENIED], the loop sets allowed to false
            // at the second entry and stops.
            for (int res : grantResults) {
                if (PackageManager.PERMISSION_GRANTED == res) {

                } else {
                    allowed = false;
                    break;
                }
            }

            // Dials pendingPhone, the number that the call button or a contact row stored before
            // callPhone ran.
            if (allowed)
            {
                startCall(pendingPhone);
            }
            else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE))
            {
                // Rationale path for the call permissions. Its ALLOW button asks again under code
                // 100, this time for CALL_PHONE alone.
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(getActivity());
                TextView tv = new TextView(getActivity());
                tv.setText(getResources().getString(R.string.allow_ineighbour_access_contacts));
                tv.setTextColor(getResources().getColor(R.color.common_text_color));
                tv.setTypeface(Typeface.SERIF, Typeface.BOLD);
                tv.setTextSize(18);
                tv.setPadding(60,50,0,0);
                builder.setCustomTitle(tv);
                builder.setMessage("Allow IOI Community make call and get contacts.");
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 100);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();
            }
            else
            {
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Dials directly only when CALL_PHONE and READ_PHONE_STATE are both granted. Otherwise it
     * follows the same three-way choice as the storage flow, with code 100 for requests and 101
     * for the trip to app settings. Callers store pendingPhone first so that those callbacks know
     * which number to dial.
     */
    public void callPhone(String mobile)
    {
        // The intent is built up front but only used in the granted branch at the end.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));

        if (ContextCompat.checkSelfPermission(getActivity(), callPermissions[0]) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), callPermissions[1]) != PackageManager.PERMISSION_GRANTED)
        {

            // Shows the explanation when Android reports that either of the two permissions
            // deserves a rationale.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), callPermissions[0])
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), callPermissions[1]))
            {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(getActivity());
                TextView tv = new TextView(getActivity());
                tv.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                tv.setTextColor(getResources().getColor(R.color.common_text_color));
                tv.setTypeface(Typeface.SERIF, Typeface.BOLD);
                tv.setTextSize(18);
                tv.setPadding(60,50,0,0);
                builder.setCustomTitle(tv);
                builder.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow IOI Community make call and get contacts."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                        requestPermissions(callPermissions, 100);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();

            } else {

                // The asked-before flag is read only under CALL_PHONE, even though two permissions
                // are requested.
                if (permissionPrefs.getBoolean(callPermissions[0], false))
                {
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(getActivity());
                    TextView tv = new TextView(getActivity());
                    tv.setText(getResources().getString(R.string.txt_allow_ineighbour_permissions));
                    tv.setTextColor(getResources().getColor(R.color.common_text_color));
                    tv.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    tv.setTextSize(18);
                    tv.setPadding(60,50,0,0);
                    builder.setCustomTitle(tv);
                    builder.setMessage(Html.fromHtml("<b>Phone</b><br/>Allow IOI Community make call and get contacts.<br/><br/>To enable this, click App Settings below and activate Phone under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            // Code 101 makes onActivityResult check CALL_PHONE on return and dial
                            // pendingPhone if it is now granted.
                            startActivityForResult(intent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Phone", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied phone access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                }
                else {
                    // First ask: both permissions are requested together under code 100.
                    requestPermissions(callPermissions, 100);
                }
            }

            // Recorded under CALL_PHONE on every not-granted pass, so the next pass without a
            // rationale offers app settings instead.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(callPermissions[0], true);
            editor.commit();
        }
        else
        {
            startActivity(Intent.createChooser(intent, getActivity().getResources().getString(R.string.txt_action_no_app)));
            CommonUtilities.isAdvertisementEnabled = true;
        }
    }

    /**
     * Runs when the user comes back from the app settings screen. The permission is checked
     * directly rather than through resultCode: code 103 resumes the pending download and code 101
     * the pending call. If the permission is still missing, nothing happens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 103)
        {
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED)
            {
                downloadFile(pendingFile, pendingType, pendingName);
            }
        }
        else if (requestCode == 101)
        {
            // Only CALL_PHONE is rechecked here, not READ_PHONE_STATE.
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), callPermissions[0]);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED)
            {
                startCall(pendingPhone);
            }
        }
    }

    /**
     * The page's container and its image both open the viewer at the same index, so a tap anywhere
     * on the page works.
     */
    private void setImageClickListener(View view, final int position, RelativeLayout layout)
    {
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openImagePager(position);
            }
        });

        // The passed view must be an ImageView, because it is cast here before the second listener
        // is attached.
        ImageView imageView = (ImageView) view;
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImagePager(position);
            }
        });
    }

    /**
     * One adapter class serves the resident, management and guard lists, with one instance per
     * list.
     */
    public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder>
    {
        private ArrayList<HashMap<String, Object>> contacts = new ArrayList<>();

        public class ContactViewHolder extends RecyclerView.ViewHolder
        {
            TextView contactNameText;
            CircleImageView contactPhoto;
            ImageView contactCallIcon;
            ProgressBar contactProgress;

            public ContactViewHolder(View view)
            {
                super(view);
                contactProgress = (ProgressBar) view.findViewById(R.id.pb_contact_photo);
                contactPhoto = (CircleImageView) view.findViewById(R.id.iv_contact_photo);
                contactNameText = (TextView) view.findViewById(R.id.tv_contact_name);
                contactCallIcon = (ImageView) view.findViewById(R.id.iv_contact_call);
            }
        }


        public ContactAdapter(ArrayList<HashMap<String, Object>> contactsList)
        {
            // Keeps the caller's list itself rather than a copy, so the adapter reads whatever
            // that list holds at bind time.
            this.contacts = contactsList;
        }

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_single_contact_call, parent, false);

            return new ContactViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ContactViewHolder holder, int position)
        {
            // Each map carries the "name", "gender", "photo" and "mobile" strings put in by
            // FetchDetailsTask.
            HashMap<String, Object> data = contacts.get(position);
            Log.d("PanicEventDetailsNewFragment", "data " + position + ": " + data.toString());
            final String name = (String) data.get("name");
            String gender = (String) data.get("gender");
            String photo = (String) data.get("photo");
            final String mobile = (String) data.get("mobile");

            holder.contactNameText.setText(name);
            // Each bind starts a ProfilePhotoTask with the row's photo path, gender, progress bar
            // and circle view.
            ProfilePhotoTask photoTask = new ProfilePhotoTask(photo, gender, holder.contactProgress, holder.contactPhoto);
            photoTask.execute();

            // org.json's getString turns a JSON null into the text "null", so both that text and
            // an empty string mean "no number". In that case the call icon is drawn at half
            // opacity and disabled.
            if (!mobile.equalsIgnoreCase("null") && !mobile.isEmpty())
            {
                holder.contactCallIcon.setAlpha(1f);
                holder.contactCallIcon.setEnabled(true);
            }
            else
            {
                holder.contactCallIcon.setEnabled(false);
                holder.contactCallIcon.setAlpha(0.5f);
            }

            // The listener is set even on a disabled icon, but a disabled view does not respond to
            // taps, so only rows with a number can dial. It stores the row's number first so that
            // the permission callbacks dial the same one.
            holder.contactCallIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    pendingPhone=mobile;
                    callPhone(mobile);
                }
            });
        }

        @Override
        public int getItemCount() {
            return contacts.size();
        }
    }

    /**
     * Binds the comment maps built by FetchDetailsTask; each row may hold a nested grid of that
     * comment's attachments.
     */
    public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder>
    {
        private ArrayList<HashMap<String, Object>> comments = new ArrayList<>();

        public class CommentViewHolder extends RecyclerView.ViewHolder
        {
            TextView commenterNameText, commentText, commentDateText;
            CircleImageView commenterPhoto;
            ProgressBar commenterProgress;
            RecyclerView attachmentList;

            public CommentViewHolder(View view)
            {
                super(view);
                commenterProgress = (ProgressBar) view.findViewById(R.id.pb_commenter_photo);
                commenterPhoto = (CircleImageView) view.findViewById(R.id.iv_commenter_photo);
                commenterNameText = (TextView) view.findViewById(R.id.tv_commenter_name);
                commentText = (TextView) view.findViewById(R.id.tv_comment);
                commentDateText = (TextView) view.findViewById(R.id.tv_comment_datetime);
                attachmentList = (RecyclerView) view.findViewById(R.id.rv_attachment);
            }
        }


        public CommentAdapter(ArrayList<HashMap<String, Object>> commentLists)
        {
            this.comments = commentLists;
        }

        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_single_panic_event_comment, parent, false);

            return new CommentViewHolder(itemView);
        }

        /**
         * FetchDetailsTask sets hasAttachment to "Y" or "N" in every map it builds, and it adds
         * the "attachments" key only with "Y".
         */
        @Override
        public void onBindViewHolder(CommentViewHolder holder, int position)
        {
            HashMap<String, Object> data = comments.get(position);
            Log.d("PanicEventDetailsNewFragment", "data " + position + ": " + data.toString());
            String name = (String) data.get("commenterName");
            String gender = (String) data.get("commenterGender");
            String photo = (String) data.get("commenterPhoto");
            String comment = (String) data.get("comment");
            String datetime = (String) data.get("commentDate");
            String hasAttachment = (String) data.get("hasAttachment");

            holder.commenterNameText.setText(name);
            ProfilePhotoTask photoTask = new ProfilePhotoTask(photo, gender, holder.commenterProgress, holder.commenterPhoto);
            photoTask.execute();

            // Parses a day, a short English month name, a year and a 12-hour time, and shows them
            // as day/month number/year. For example, a month part "Mar" becomes "03", while a time
            // of "02:30 PM" is kept as it is.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
            SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy, hh:mm a", Locale.ENGLISH);

            Date dateUnused = new Date(), date2;
            String strDate = "";
            try
            {
                // If parsing fails, strDate stays empty and the row shows no date.
                date2 = sdf.parse(datetime);
                strDate = sdf2.format(date2);

                // Upper-cases the day-half marker if the formatter produced lower case. Only the
                // first of the two markers found is replaced.
                if (strDate.contains("am"))
                {
                    strDate = strDate.replace("am", "AM");
                }
                else if (strDate.contains("pm"))
                {
                    strDate = strDate.replace("pm", "PM");
                }
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }

            holder.commentDateText.setText(strDate);
            // The comment text is passed through CommonUtilities.decryptString before it is
            // displayed.
            holder.commentText.setText(CommonUtilities.decryptString(comment));

            // Rows are recycled, so both branches set the grid's visibility; otherwise a row
            // reused from a comment with attachments would keep showing the old grid. The grid has
            // five columns and gets a new GridLayoutManager and AttachmentAdapter on every bind,
            // both stored in fragment fields.
            if (hasAttachment.equalsIgnoreCase("Y"))
            {
                ArrayList<HashMap<String, Object>> commentAttachments = (ArrayList<HashMap<String, Object>>) data.get("attachments");
                holder.attachmentList.setVisibility(View.VISIBLE);
                holder.attachmentList.setNestedScrollingEnabled(false);
                gridLayoutManager = new GridLayoutManager(getActivity(), 5);
                holder.attachmentList.setLayoutManager(gridLayoutManager);
                attachmentAdapter = new AttachmentAdapter(commentAttachments);
                attachmentAdapter.notifyDataSetChanged();
                holder.attachmentList.setAdapter(attachmentAdapter);
            }
            else if (hasAttachment.equalsIgnoreCase("N"))
            {
                holder.attachmentList.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return comments.size();
        }
    }

    /**
     * Shows one tile per attachment, with an icon chosen from the file type and the file's name. A
     * tap either opens the media viewer or starts a download.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder>
    {
        private ArrayList<HashMap<String, Object>> attachments = new ArrayList<>();

        public class AttachmentViewHolder extends RecyclerView.ViewHolder
        {
            LinearLayout attachmentLayout;
            TextView attachmentNameText;
            ImageView attachmentIcon;

            public AttachmentViewHolder(View view)
            {
                super(view);
                attachmentLayout = (LinearLayout) view.findViewById(R.id.ll_attachment);
                attachmentIcon = (ImageView) view.findViewById(R.id.iv_photo);
                attachmentNameText = (TextView) view.findViewById(R.id.tv_file_name);
            }
        }


        public AttachmentAdapter(ArrayList<HashMap<String, Object>> attachmentList)
        {
            this.attachments = attachmentList;
        }

        @Override
        public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_item_invoice_details_attachment, parent, false);

            return new AttachmentViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(AttachmentViewHolder holder, int position)
        {
            HashMap<String, Object> data = attachments.get(position);
            Log.d("PanicEventDetailsNewFragment", "data " + position + ": " + data.toString());
            // The three strings come straight from the reply. attachmentName and attachmentType
            // later form the saved file name, as name + "." + type.
            final String attachmentFile = (String) data.get("attachmentFile");
            final String attachmentName = (String) data.get("attachmentName");
            final String attachmentType = (String) data.get("attachmentType");

            // Type matching ignores case, so "PDF" gets the pdf icon. Any type not listed, for
            // example "gif", falls through to the generic icon.
            if (attachmentType.equalsIgnoreCase("doc")
                    || attachmentType.equalsIgnoreCase("docx"))
            {
                holder.attachmentIcon.setImageResource(R.drawable.resources_doc);
            }
            else if (attachmentType.equalsIgnoreCase("xls")
                    || attachmentType.equalsIgnoreCase("xlsx"))
            {
                holder.attachmentIcon.setImageResource(R.drawable.resources_excel);
            }
            else if (attachmentType.equalsIgnoreCase("ppt")
                    || attachmentType.equalsIgnoreCase("pptx"))
            {
                holder.attachmentIcon.setImageResource(R.drawable.resources_ppt);
            }
            else if (attachmentType.equalsIgnoreCase("pdf"))
            {
                holder.attachmentIcon.setImageResource(R.drawable.resources_pdf);
            }
            else if (attachmentType.equalsIgnoreCase("txt"))
            {
                holder.attachmentIcon.setImageResource(R.drawable.resources_txt);
            }
            else if (attachmentType.equalsIgnoreCase("png"))
            {
                holder.attachmentIcon.setImageResource(R.drawable.resources_image);
            }
            else if (attachmentType.equalsIgnoreCase("jpg")
                    || attachmentType.equalsIgnoreCase("jpeg"))
            {
                holder.attachmentIcon.setImageResource(R.drawable.resources_image);
            }
            else if (attachmentType.equalsIgnoreCase("avi"))
            {
                holder.attachmentIcon.setImageResource(R.drawable.resources_video);
            }
            else if (attachmentType.equalsIgnoreCase("flv"))
            {
                holder.attachmentIcon.setImageResource(R.drawable.resources_video);
            }
            else if (attachmentType.equalsIgnoreCase("wmv"))
            {
                holder.attachmentIcon.setImageResource(R.drawable.resources_video);
            }
            else if (attachmentType.equalsIgnoreCase("mov"))
            {
                holder.attachmentIcon.setImageResource(R.drawable.resources_video);
            }
            else if (attachmentType.equalsIgnoreCase("mp4"))
            {
                holder.attachmentIcon.setImageResource(R.drawable.resources_video);
            }
            else
            {
                holder.attachmentIcon.setImageResource(R.drawable.resources_other);
            }

            holder.attachmentNameText.setText(attachmentName);

            // The click rules follow the icon groups. Office documents, pdf and txt are downloaded
            // after a storage permission check; png, jpg and jpeg open the viewer as images; avi,
            // flv, wmv, mov and mp4 open it as video; any other type is downloaded as well.
            holder.attachmentLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (attachmentType.equalsIgnoreCase("doc")
                            || attachmentType.equalsIgnoreCase("docx")
                            || attachmentType.equalsIgnoreCase("xls")
                            || attachmentType.equalsIgnoreCase("xlsx")
                            || attachmentType.equalsIgnoreCase("ppt")
                            || attachmentType.equalsIgnoreCase("pptx")
                            || attachmentType.equalsIgnoreCase("pdf")
                            || attachmentType.equalsIgnoreCase("txt"))
                    {
                        // The pending fields are set after the call. If permission is already
                        // granted, downloadFile runs at once with the arguments. Otherwise the
                        // permission and settings callbacks run later, by which time these fields
                        // hold this attachment.
                        checkStoragePermissionAndDownload(attachmentFile, attachmentType, attachmentName);
                        pendingFile = attachmentFile;
                        pendingType = attachmentType;
                        pendingName = attachmentName;
                    }
                    else if (attachmentType.equalsIgnoreCase("png")
                            || attachmentType.equalsIgnoreCase("jpg")
                            || attachmentType.equalsIgnoreCase("jpeg"))
                    {
                        // Images are never downloaded from here; the viewer receives the file
                        // location and shows it.
                        openMediaViewer(attachmentFile, attachmentType, attachmentName, "image");
                    }
                    else if (attachmentType.equalsIgnoreCase("avi")
                            || attachmentType.equalsIgnoreCase("flv")
                            || attachmentType.equalsIgnoreCase("wmv")
                            || attachmentType.equalsIgnoreCase("mov")
                            || attachmentType.equalsIgnoreCase("mp4"))
                    {
                        openMediaViewer(attachmentFile, attachmentType, attachmentName, "video");
                    }
                    else
                    {
                        checkStoragePermissionAndDownload(attachmentFile, attachmentType, attachmentName);
                        pendingFile = attachmentFile;
                        pendingType = attachmentType;
                        pendingName = attachmentName;
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return attachments.size();
        }
    }

    /**
     * Pages show only still images. On each page, the video view, play overlay and
     * unsupported-file panel of the shared page layout are hidden.
     */
    public class ImagePagerAdapter extends PagerAdapter
    {

        private ArrayList<HashMap<String, Object>> images;
        private LayoutInflater inflater;


        public ImagePagerAdapter(Context context, ArrayList<HashMap<String, Object>> images) {
            this.images = images;
            inflater = LayoutInflater.from(context);
        }


        /**
         * onPostExecute sets the offscreen page limit to the image count. With at most four pages,
         * every page stays alive next to the current one, so this is rarely reached.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return images.size();
        }


        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // The inflater field is replaced on each page by the activity's service, so the
            // fragment must be attached whenever the pager creates a page.
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View myImageLayout = inflater.inflate(R.layout.view_pager_image_video, null);

            RelativeLayout mediaLayout = (RelativeLayout) myImageLayout.findViewById(R.id.rl_attach);
            ImageView mediaImage = (ImageView) myImageLayout.findViewById(R.id.img_attach);
            VideoView mediaVideo = (VideoView) myImageLayout.findViewById(R.id.vv_attach);
            LinearLayout playLayout = (LinearLayout) myImageLayout.findViewById(R.id.ll_video_overlay);
            ProgressBar mediaProgress = (ProgressBar) myImageLayout.findViewById(R.id.pBar);
            LinearLayout unsupportedLayout = (LinearLayout) myImageLayout.findViewById(R.id.ll_unsupport_file);

            Log.d("PanicEventDetailsNewFragment", "image: " + images.size() + " " + images);
            // The "image" value is the Bitmap that addImage stored at the same index.
            Bitmap bitmap = (Bitmap) images.get(position).get("image");

            mediaImage.setVisibility(View.VISIBLE);
            mediaVideo.setVisibility(View.GONE);
            playLayout.setVisibility(View.GONE);
            unsupportedLayout.setVisibility(View.GONE);
            mediaImage.setImageBitmap(bitmap);
            mediaProgress.setVisibility(View.GONE);

            // Wires taps on both the page container and the image to openImagePager with this
            // page's index.
            setImageClickListener(mediaImage, position, mediaLayout);

            view.addView(myImageLayout);

            return myImageLayout;

        }

        /**
         * Page keys are the page views themselves, which instantiateItem returns after adding them
         * to the container.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }


    }

    /**
     * Loads the event record. The background step sends the request and parses the reply into
     * fragment fields and lists, and onPostExecute fills the views. The constructor captures the
     * action, token and panic id, so the request uses the values current when the task was
     * created.
     */
    private class FetchDetailsTask extends AsyncTask<Void, Void, Void>
    {
        WebServiceClient client = new WebServiceClient();
        private final String action, token, panicId;

        FetchDetailsTask(String action, String token, String panicId)
        {
            this.action = action;
            this.token = token;
            this.panicId = panicId;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Puts the three keys into the shared requestParams object, overwriting the values
            // left by any earlier request from either task.
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iPanicId", panicId);

            responseMap = client.send(requestParams);
            // The reply must carry "success" and "error" entries, because both are read without
            // checks before the result is tested.
            isSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (isSuccess)
            {
                try
                {
                    // Reference comparison: the task is created with the detailAction field itself
                    if (action == detailAction)
                    {
                        // The "data" entry is parsed as a JSON array. A value that is not an array
                        // throws JSONException, which is caught at the end of this block.
                        panicDataArray = new JSONArray(responseMap.get("data").toString());

                        // Scalar fields such as the sender details and the times are overwritten
                        // by each element, so with several elements the last one wins. Photos,
                        // contacts and comments from all elements accumulate.
                        for (int a=0; a<panicDataArray.length(); a++)
                        {
                            JSONObject panicDataObject = panicDataArray.getJSONObject(a);
                            // Each element must hold "SenderDetail" and "PanicDetail" objects with
                            // every key read below, because getString throws when a key is
                            // missing.
                            JSONObject panicSenderObject = panicDataObject.getJSONObject("SenderDetail");
                            senderName = panicSenderObject.getString("name");
                            senderGender = panicSenderObject.getString("gender");
                            senderPhoto = panicSenderObject.getString("photo");
                            senderMobile = panicSenderObject.getString("mobile");
                            senderUnit = panicSenderObject.getString("unit");
                            unitLatitude = panicSenderObject.getString("unitLatitude");
                            unitLongitude = panicSenderObject.getString("unitLongitude");

                            JSONObject panicDetailObject = panicDataObject.getJSONObject("PanicDetail");
                            location = panicDetailObject.getString("location");
                            latitude = panicDetailObject.getString("latitude");
                            longitude = panicDetailObject.getString("longitude");
                            panicStart = panicDetailObject.getString("panicStart");
                            panicEnd = panicDetailObject.getString("panicEnd");
                            acknowledged = panicDetailObject.getString("acknowledged");
                            acknowledgedType = panicDetailObject.getString("acknowledgedType");
                            acknowledgedTime = panicDetailObject.getString("acknowledgedTime");
                            photo1 = panicDetailObject.getString("photo1");
                            photo2 = panicDetailObject.getString("photo2");
                            photo3 = panicDetailObject.getString("photo3");
                            photo4 = panicDetailObject.getString("photo4");
                            // Empty photo slots are skipped, so between zero and four images are
                            // collected in slot order. With photo2 empty, photo1, photo3 and
                            // photo4 land at indices 0, 1 and 2.
                            addImage(photo1);
                            addImage(photo2);
                            addImage(photo3);
                            addImage(photo4);

                            // A missing list arrives as the text "null", which is checked before
                            // the value is parsed as an array.
                            contactsJson = panicDataObject.getString("Contacts");
                            if (!contactsJson.equalsIgnoreCase("null"))
                            {
                                JSONArray contactsArray = new JSONArray(panicDataObject.get("Contacts").toString());

                                for (int i=0; i<contactsArray.length(); i++)
                                {
                                    JSONObject eachObject = contactsArray.getJSONObject(i);
                                    contactType = eachObject.getString("type");
                                    // Each group carries a type and its own contact array, which
                                    // may itself be "null".
                                    contactGroupJson = eachObject.getString("contacts");

                                    if (!contactGroupJson.equalsIgnoreCase("null"))
                                    {
                                        JSONArray eachArray = new JSONArray(eachObject.get("contacts").toString());
                                        for (int j=0; j<eachArray.length(); j++)
                                        {
                                            JSONObject eachContact = eachArray.getJSONObject(j);
                                            contactName = eachContact.getString("name");
                                            contactGender = eachContact.getString("gender");
                                            contactPhoto = eachContact.getString("photo");
                                            contactMobile = eachContact.getString("mobile");

                                            HashMap<String, Object> contactMap = new HashMap<>();
                                            contactMap.put("name", contactName);
                                            contactMap.put("gender", contactGender);
                                            contactMap.put("photo", contactPhoto);
                                            contactMap.put("mobile", contactMobile);

                                            // Contacts are sorted by their group type, ignoring
                                            // case. Groups with any other type are parsed and then
                                            // dropped.
                                            if (contactType.equalsIgnoreCase("RESIDENT"))
                                            {
                                                residentContacts.add(contactMap);
                                            }
                                            else if (contactType.equalsIgnoreCase("ADMIN"))
                                            {
                                                adminContacts.add(contactMap);
                                            }
                                            else if (contactType.equalsIgnoreCase("GUARD"))
                                            {
                                                guardContacts.add(contactMap);
                                            }
                                        }
                                    }
                                }
                                // Logs the three sorted lists after all groups have been read.
                                Log.d("PanicEventDetailsNewFragment", "Emergency contact list: " + residentContacts);
                                Log.d("PanicEventDetailsNewFragment", "Management team list: " + adminContacts);
                                Log.d("PanicEventDetailsNewFragment", "Guard house list: " + guardContacts);

                                // Comments are parsed only inside the branch taken when Contacts
                                // is not "null", so an event whose Contacts is "null" shows no
                                // comments.
                                commentsJson = panicDataObject.getString("Comments");
                                if (!commentsJson.equalsIgnoreCase("null"))
                                {
                                    JSONArray commentsArray = new JSONArray(panicDataObject.get("Comments").toString());

                                    for (int k=0; k<commentsArray.length(); k++)
                                    {
                                        JSONObject eachComment = commentsArray.getJSONObject(k);
                                        commenterName = eachComment.getString("commenterName");
                                        commenterGender = eachComment.getString("commenterGender");
                                        commenterPhoto = eachComment.getString("commenterPhoto");
                                        commentText = eachComment.getString("comment");
                                        commentDate = eachComment.getString("commentDate");
                                        attachmentJson = eachComment.getString("attachment");
                                        // Each comment gets a new list, so each comment map keeps
                                        // its own attachments. The field ends up pointing to the
                                        // last comment's list.
                                        commentAttachments = new ArrayList<>();

                                        if (!attachmentJson.equalsIgnoreCase("null"))
                                        {
                                            JSONArray eachArray = new JSONArray(eachComment.get("attachment").toString());
                                            for (int b=0; b<eachArray.length(); b++)
                                            {
                                                JSONObject eachAttachment = eachArray.getJSONObject(b);
                                                attachmentName = eachAttachment.getString("attachmentName");
                                                attachmentType = eachAttachment.getString("attachmentType");
                                                attachmentFile = eachAttachment.getString("attachmentFile");

                                                HashMap<String, Object> attachmentMap = new HashMap<>();
                                                attachmentMap.put("attachmentName", attachmentName);
                                                attachmentMap.put("attachmentType", attachmentType);
                                                attachmentMap.put("attachmentFile", attachmentFile);

                                                commentAttachments.add(attachmentMap);
                                            }
                                        }

                                        Log.d("PanicEventDetailsNewFragment", "Attachment list: " + commentAttachments);

                                        HashMap<String, Object> map = new HashMap<>();
                                        map.put("commenterName", commenterName);
                                        map.put("commenterGender", commenterGender);
                                        map.put("commenterPhoto", commenterPhoto);
                                        map.put("comment", commentText);
                                        map.put("commentDate", commentDate);

                                        // Uses the same "null" test as above. "N" maps get no
                                        // "attachments" key, while "Y" maps get the list even if
                                        // the array was empty.
                                        if (attachmentJson.equalsIgnoreCase("null"))
                                        {
                                            map.put("hasAttachment", "N");
                                        }
                                        else
                                        {
                                            map.put("hasAttachment", "Y");
                                            map.put("attachments", commentAttachments);
                                        }

                                        comments.add(map);
                                    }
                                }

                                Log.d("PanicEventDetailsNewFragment", "Comment list: " + comments);
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                    // A missing key or malformed array ends parsing here. Anything added before
                    // the failure stays in the lists and isSuccess is still true, so onPostExecute
                    // shows the partial record.
                    e.printStackTrace();
                    Log.d("PanicEventDetailsNewFragment", "Fail to catch json data. ");
                }
            }
            else {
                // Nothing is parsed on failure, and onPostExecute then leaves every view as it
                // was.
                Log.e("PanicEventDetailsNewFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        /**
         * Shows the shared loading dialog with a transparent window and no way to cancel it, then
         * replaces its content with loading_indicator_view.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            loadingDialog.setCancelable(false);
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            loadingDialog.show();
            loadingDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // The dialog is dismissed whether the request succeeded or not. On failure the screen
            // keeps its current content.
            loadingDialog.dismiss();

            Log.d("PanicEventDetailsNewFragment", "status: " + isSuccess);

            if (isSuccess)
            {
                try
                {
                    // Everything from here on sits inside one try, so an exception part-way
                    // through leaves the remaining views as they were.
                    ProfilePhotoTask photoTask = new ProfilePhotoTask(senderPhoto, senderGender, senderProgress, senderPhotoView);
                    photoTask.execute();

                    senderLayout.setVisibility(View.VISIBLE);
                    socialMediaLayout.setVisibility(View.VISIBLE);
                    // The emergency type shown comes from the arguments, not from the reply.
                    emergencyTypeText.setText(eventType);

                    // Uses the same "null"-or-empty rule as the contact rows: without a number,
                    // the call button is drawn at half opacity and disabled.
                    if (!senderMobile.equalsIgnoreCase("null") && !senderMobile.isEmpty())
                    {
                        callButton.setAlpha(1f);
                        callButton.setEnabled(true);
                    }
                    else
                    {
                        callButton.setEnabled(false);
                        callButton.setAlpha(0.5f);
                    }

                    senderNameText.setText(senderName);

                    // Only the two security-guard user types ever see the acknowledge row, and
                    // only while acknowledged is "N". For any other acknowledged value the row
                    // keeps its current visibility.
                    if (userType.equalsIgnoreCase("SECGUARD") || userType.equalsIgnoreCase("SECGUARDHS"))
                    {
                        if (acknowledged.equalsIgnoreCase("N"))
                        {
                            acknowledgeLayout.setVisibility(View.VISIBLE);
                        }
                        else if (acknowledged.equalsIgnoreCase("Y"))
                        {
                            acknowledgeLayout.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        acknowledgeLayout.setVisibility(View.GONE);
                    }

                    // With an empty location, the row shows a dash and the locate icon becomes
                    // INVISIBLE, so the layout keeps its space. The click that opens the map is
                    // also turned off.
                    if (location.isEmpty())
                    {
                        currentLocationText.setText("-");
                        locateCurrentIcon.setVisibility(View.INVISIBLE);
                        currentLocationLayout.setClickable(false);
                    }
                    else
                    {
                        currentLocationText.setText(location);
                        locateCurrentIcon.setVisibility(View.VISIBLE);
                        currentLocationLayout.setClickable(true);
                    }

                    // The unit text is shown as sent, with no empty check.
                    residentAddressText.setText(senderUnit);

                    // Times arrive as "hh:mm:ss a, dd-MMM-yyyy" and are shown without seconds and
                    // with spaces in the date part. For example, "02:05:09 PM" becomes "02:05 PM".
                    SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss a, dd-MMM-yyyy", Locale.ENGLISH);
                    SimpleDateFormat sdf2 = new SimpleDateFormat("hh:mm a, dd MMM yyyy", Locale.ENGLISH);

                    // These defaults apply whenever parsing does not reach a value: the date
                    // strings stay empty and both durations stay 0.
                    Date date1 = new Date(), date2 = new Date(), date3 = new Date();
                    long receivedResponseDiff = 0, timeDifference = 0;
                    String strDate1 = "", strDate2 = "", strDate3 = "";
                    try
                    {
                        date1 = sdf.parse(panicStart);
                        strDate1 = sdf2.format(date1);

                        if (!panicEnd.isEmpty())
                        {
                            date2 = sdf.parse(panicEnd);
                            strDate2 = sdf2.format(date2);
                            // The button-on duration is in whole seconds, truncated. A start of
                            // 02:05:09 PM and an end of 02:05:39 PM give 30000 ms, shown as
                            // "(30s)".
                            long panicButtonDiff = date2.getTime() - date1.getTime();
                            panicButtonDiff = TimeUnit.MILLISECONDS.toSeconds(panicButtonDiff);
                            timeDifference = panicButtonDiff;
                        }

                        if (acknowledged.equalsIgnoreCase("Y"))
                        {
                            date3 = sdf.parse(acknowledgedTime);
                            strDate3 = sdf2.format(date3);

                            // The response time is measured from the panic start, not from its
                            // end. An acknowledgement at 02:06:09 PM after a 02:05:09 PM start
                            // gives 60000 ms, shown as "(60s)".
                            receivedResponseDiff = date3.getTime() - date1.getTime();
                            receivedResponseDiff = TimeUnit.MILLISECONDS.toSeconds(receivedResponseDiff);

                            if (strDate3.contains("am"))
                            {
                                strDate3 = strDate3.replace("am", "AM");
                            }
                            else if (strDate3.contains("pm"))
                            {
                                strDate3 = strDate3.replace("pm", "PM");
                            }
                        }

                        // Upper-cases the day-half marker for each displayed time, in the same way
                        // as the comment rows.
                        if (strDate1.contains("am"))
                        {
                            strDate1 = strDate1.replace("am", "AM");
                        }
                        else if (strDate1.contains("pm"))
                        {
                            strDate1 = strDate1.replace("pm", "PM");
                        }

                        if (strDate2.contains("am"))
                        {
                            strDate2 = strDate2.replace("am", "AM");
                        }
                        else if (strDate2.contains("pm"))
                        {
                            strDate2 = strDate2.replace("pm", "PM");
                        }
                    }
                    catch (ParseException e)
                    {
                        // A parse failure skips the rest of the block. With an unparsable
                        // panicEnd, strDate1 is set but not yet upper-cased, strDate2 stays empty
                        // and timeDifference stays 0, so the off row reads " (0s)".
                        e.printStackTrace();
                    }

                    panicOnText.setText(strDate1);

                    // An empty panicEnd is shown as a dash instead of a time and duration.
                    if (!panicEnd.isEmpty())
                        panicOffText.setText(strDate2 + " (" + timeDifference + "s)");
                    else
                        panicOffText.setText("-");

                    // The response icon follows the acknowledgement channel. An unacknowledged
                    // event also shows the hardware icon, with a dash for the time. An
                    // acknowledged type other than the three listed leaves the icon unchanged.
                    if (acknowledged.equalsIgnoreCase("Y"))
                    {
                        if (acknowledgedType.equalsIgnoreCase("MOBILE"))
                        {
                            responseTypeIcon.setImageResource(R.drawable.icn_response_mobile);
                        }
                        else if (acknowledgedType.equalsIgnoreCase("WEB"))
                        {
                            responseTypeIcon.setImageResource(R.drawable.icn_response_web);
                        }
                        else if (acknowledgedType.equalsIgnoreCase("HARDWARE"))
                        {
                            responseTypeIcon.setImageResource(R.drawable.icn_response_hardware);
                        }
                        responseTimeText.setText(strDate3 + " (" + receivedResponseDiff + "s)");
                    }
                    else if (acknowledged.equalsIgnoreCase("N"))
                    {
                        responseTypeIcon.setImageResource(R.drawable.icn_response_hardware);
                        responseTimeText.setText("-");
                    }


                    // socialMediaLayout, shown earlier in this method, is hidden again when there
                    // are no resident contacts. Each non-empty list gets a new vertical
                    // LinearLayoutManager, so the shared layoutManager field ends up holding the
                    // last one created.
                    if (residentContacts.size() > 0)
                    {
                        socialMediaLayout.setVisibility(View.VISIBLE);
                        emergencyTitleLayout.setVisibility(View.VISIBLE);
                        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                        emergencyContactList.setLayoutManager(layoutManager);
                        emergencyContactAdapter = new ContactAdapter(residentContacts);
                        // The notify comes before setAdapter; the list reads the adapter's item
                        // count when the adapter is attached.
                        emergencyContactAdapter.notifyDataSetChanged();
                        emergencyContactList.setAdapter(emergencyContactAdapter);
                    }
                    else
                    {
                        socialMediaLayout.setVisibility(View.GONE);
                        emergencyTitleLayout.setVisibility(View.GONE);
                        emergencyLayout.setVisibility(View.GONE);
                    }

                    // Management team list, built the same way from the ADMIN contacts.
                    if (adminContacts.size() > 0)
                    {
                        managementTitleLayout.setVisibility(View.VISIBLE);
                        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                        managementTeamList.setLayoutManager(layoutManager);
                        managementTeamAdapter = new ContactAdapter(adminContacts);
                        managementTeamAdapter.notifyDataSetChanged();
                        managementTeamList.setAdapter(managementTeamAdapter);
                    }
                    else
                    {
                        managementTitleLayout.setVisibility(View.GONE);
                        managementLayout.setVisibility(View.GONE);
                    }

                    // Guard house list, built the same way from the GUARD contacts.
                    if (guardContacts.size() > 0)
                    {
                        guardTitleLayout.setVisibility(View.VISIBLE);
                        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                        guardHouseList.setLayoutManager(layoutManager);
                        guardHouseAdapter = new ContactAdapter(guardContacts);
                        guardHouseAdapter.notifyDataSetChanged();
                        guardHouseList.setAdapter(guardHouseAdapter);
                    }
                    else
                    {
                        guardTitleLayout.setVisibility(View.GONE);
                        guardLayout.setVisibility(View.GONE);
                    }

                    // The pager is shown only when at least one photo was collected; otherwise the
                    // "no images" layout takes its place.
                    if (imageBitmaps.size() > 0)
                    {
                        imagesProgress.setVisibility(View.GONE);
                        imagePager.setVisibility(View.VISIBLE);
                        pageCountText.setVisibility(View.VISIBLE);
                        noImagesLayout.setVisibility(View.GONE);
                        imagePagerAdapter = new ImagePagerAdapter(getActivity(), imageBitmaps);
                        imagePager.setAdapter(imagePagerAdapter);
                        imagePager.addOnPageChangeListener(pageChangeListener);
                        // Setting the offscreen page limit to the image count keeps every page
                        // alive, so swiping never rebuilds a page.
                        imagePager.setOffscreenPageLimit(imageBitmaps.size());
                        imagePagerAdapter.notifyDataSetChanged();
                        // The counter starts at "1/n" because the pager opens on its first page
                        // before any selection event fires.
                        pageCountText.setText("1/" + imageBitmaps.size());
                    }
                    else
                    {
                        imagesProgress.setVisibility(View.GONE);
                        imagePager.setVisibility(View.GONE);
                        pageCountText.setVisibility(View.GONE);
                        noImagesLayout.setVisibility(View.VISIBLE);
                    }


                    // The leave-comment button is touched only when there are no comments, and
                    // then only for STAFF and OWNER users, where commentAllowed decides. In every
                    // other case it keeps the visibility it already had.
                    if (comments.size() > 0)
                    {
                        commentList.setVisibility(View.VISIBLE);
                        viewAllCommentsText.setVisibility(View.VISIBLE);
                        noCommentLayout.setVisibility(View.GONE);
                        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                        commentList.setLayoutManager(layoutManager);
                        commentAdapter = new CommentAdapter(comments);
                        commentAdapter.notifyDataSetChanged();
                        commentList.setAdapter(commentAdapter);
                    }
                    else
                    {
                        commentList.setVisibility(View.GONE);
                        viewAllCommentsText.setVisibility(View.GONE);
                        noCommentLayout.setVisibility(View.VISIBLE);

                        if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER"))
                        {
                            if (commentAllowed)
                            {
                                leaveCommentButton.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                leaveCommentButton.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Acknowledges the event with the same request shape as the fetch, but using
     * acknowledgeAction. On success it calls fetchPanicDetails so the screen reloads with the new
     * state; on failure it shows the "ACK" error dialog.
     */
    private class AcknowledgeTask extends AsyncTask<Void, Void, Void>
    {
        WebServiceClient client = new WebServiceClient();
        private final String action, token, panicId;

        AcknowledgeTask(String action, String token, String panicId)
        {
            this.action = action;
            this.token = token;
            this.panicId = panicId;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Uses the same three keys on the shared requestParams object. Only the "success" and
            // "error" entries of the reply are read.
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iPanicId", panicId);

            responseMap = client.send(requestParams);
            isSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();
            Log.d("RESPONSE", String.valueOf(responseMap));

            // A failure is only logged here; onPostExecute turns it into the error dialog.
            if (!isSuccess)
            {
                Log.e("PanicEventDetailsNewFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            loadingDialog.setCancelable(false);
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            loadingDialog.show();
            loadingDialog.setContentView(R.layout.loading_indicator_view);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Dismissed before the reload, whose onPreExecute shows the same dialog again.
            loadingDialog.dismiss();

            Log.d("PanicEventDetailsNewFragment", "status: " + isSuccess);

            if (isSuccess)
            {
                // The reload empties the lists and fetches again, so acknowledged is read anew,
                // and the acknowledge row is hidden if the server now reports "Y".
                fetchPanicDetails();
            }
            else
            {
                showErrorDialog("ACK");
            }
        }
    }

    /**
     * Runs on the fetch task's worker thread, where loadImageSync blocks until the image is
     * loaded. currentBitmap is reset on each call, so after an empty path it is null.
     */
    private void addImage(String imagePath)
    {
        currentBitmap = null;
        // An empty path adds nothing to either list, which keeps the two lists the same length and
        // aligned.
        if (!imagePath.isEmpty())
        {
            currentBitmap = imageLoader.loadImageSync(imagePath);
            HashMap<String, Object> map = new HashMap<>();
            map.put("image", currentBitmap);
            imageBitmaps.add(map);
            HashMap<String, Object> imageMap = new HashMap<>();
            imageMap.put("image", imagePath);
            imagePaths.add(imageMap);
        }
    }

    /**
     * Resolves both paths with getCanonicalPath, which removes "." and ".." segments and follows
     * symbolic links, and then compares prefixes. The separator is appended so that a sibling
     * folder such as "Download2" does not match a base folder "Download". A name like "../x" that
     * resolves outside the base returns false, and any IOException also counts as outside.
     */
    private static boolean isInsideFolder(File base, File file)
    {
        try
        {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Builds the target from the public Downloads folder, the name, "." and the type, and refuses
     * names that resolve outside that folder with the "FILE" error dialog. Otherwise it shows a
     * 0–100 progress dialog, and a worker thread hands the transfer to the system DownloadManager
     * and reports its progress.
     */
    private void downloadFile(final String attachmentFile, final String attachmentType, final String attachmentName)
    {
        String extStorageDirectory = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getPath();
        // For example, name "report" with type "pdf" becomes "report.pdf" directly inside the
        // Downloads folder.
        String filePath = extStorageDirectory + File.separator
                + attachmentName + "." + attachmentType;

        final File file = new File(filePath);

        // The check runs before any dialog or thread is created, so a refused name leaves nothing
        // running.
        if (!isInsideFolder(new File(extStorageDirectory), file))
        {
            showErrorDialog("FILE");
            return;
        }

        try {
            // Instantiate the Progress Dialog
            downloadDialog = new ProgressDialog(getActivity());
            downloadDialog.setTitle(getActivity().getResources().getString(R.string.txt_title_downloading));
            downloadDialog.setMessage(getActivity().getResources().getString(R.string.txt_document_downloading));
            downloadDialog.setIndeterminate(false);
            // With a maximum of 100, the progress value set later is a percentage.
            downloadDialog.setMax(100);
            downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            downloadDialog.setCancelable(false);
            // Present Progress Bar
            downloadDialog.show();
            downloadDialog.setProgress(0);


            // Setup and polling run off the main thread, and progress reaches the dialog through
            // runOnUiThread.
            new Thread() {
                @Override
                public void run() {
                    try {
                        boolean downloading = true;

                        // mkdirs only creates the folder when it is missing; its result is not
                        // checked.
                        File direct = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                        // Create Folder
                        direct.mkdirs();

                        // Get Download Service
                        DownloadManager dm = (DownloadManager) getActivity().getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
                        // Only spaces are escaped, as %20, before the text is parsed as a URI.
                        // Other characters pass through unchanged. The request then saves under
                        // the same name that the isInsideFolder check accepted.
                        Uri downloadUri = Uri.parse(attachmentFile.replace(" ", "%20"));
                        // Create Download Request
                        DownloadManager.Request request = new DownloadManager.Request(downloadUri)
                                .setTitle(attachmentName+ "." + attachmentType)
                                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, attachmentName+ "." + attachmentType)
                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                        // Queue Download
                        long id = dm.enqueue(request);

                        // Poll the download progress until it completes
                        while (downloading) {
                            // Each pass queries the download's row by id and reads the bytes so
                            // far, the total size and the status. The loop ends only when the
                            // status is STATUS_SUCCESSFUL, and any exception ends the thread
                            // without a report.
                            DownloadManager.Query q = new DownloadManager.Query();
                            q.setFilterById(id);
                            Cursor cursor = dm.query(q);
                            cursor.moveToFirst();
                            // Get Bytes Downloaded So Far
                            int downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            // Get Total Bytes to be Downloaded
                            int total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            // Check if it has completed
                            if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                                // Success ends the loop after this pass; the progress of this
                                // final pass is still posted below.
                                downloading = false;
                                downloadDialog.dismiss();
                            }
                            // The 100L makes the multiplication long. 30,000,000 bytes × 100 would
                            // overflow an int, but as a long it gives 3,000,000,000 / 60,000,000 =
                            // 50. Likewise, 512 of 2048 bytes gives 25.
                            final int progress = (int) ((downloaded * 100L) / total);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    downloadDialog.setProgress(progress);
                                }
                            });
                            // Each pass closes its cursor before querying again.
                            cursor.close();
                        }
                    } catch (Exception e) {
                    }
                }
            }.start();

        }catch (Exception e)
        {
            // Logs failures while building or showing the dialog or starting the thread. Errors
            // inside the thread are caught there and never reach this handler.
            Log.e("ERROR", "Error -> "+e.getMessage());
        }
    }
}
