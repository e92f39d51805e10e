/*
 * Shows image and video attachments, passed in as a JSON array in the launching intent, as
 * swipeable full-screen pages with an "n / total" counter in the toolbar, and can save the shown
 * item to the public Downloads folder. onCreate parses the JSON, sorts each entry by its type
 * extension, keeps only images and videos whose bitmap or video frame can be fetched, and works
 * out the start page from the passed position. ImagePagerAdapter builds each page and tags its
 * view "pos" plus its index. The page-change listener finds the visible page by that tag to pause
 * video while scrolling and to show video controls once scrolling settles, sharing
 * currentPageIndex and pendingVideoPlay between callbacks. The toolbar counter is also read back
 * as the index of the item the save action downloads through DownloadManager on a polling thread.
 */
package com.ixririx.ioicommunity.activity;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.helper.TouchImageView;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requires the intent extras attachment_list (a JSON array string), attachment_position and
 * attachment_category; onCreate reads all three without null checks.
 */
public class ViewImageVideoViewPagerActivity extends AppCompatActivity {

    private String logTag = ViewImageVideoViewPagerActivity.class.getSimpleName();

    Toolbar toolbar;

    /**
     * Pages shown by the pager, in JSON order; each map holds the attachment fields plus filetype
     * ("image" or "video") and attachment (a Bitmap for images, null for videos).
     */
    ArrayList<HashMap<String, Object>> mediaItems = new ArrayList<>();
    /**
     * One flag per attachment that has a file URL, in JSON order, true when its type is neither
     * image nor video; read only to shift the start page.
     */
    ArrayList<Boolean> documentFlags = new ArrayList<>();
    Bitmap bitmap = null;
    /**
     * Shared image loader instance; loadImageSync below blocks the calling thread until the image
     * is fetched or fails.
     */
    com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    /**
     * Caches loaded images in memory and on disk and applies EXIF orientation.
     */
    com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions =  new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();

    JSONArray attachmentArray;

    /**
     * Overwritten on each pass of the parsing loop in onCreate; after it they hold the last
     * entry's values.
     */
    private String attachmentId, attachmentType, attachmentName, attachmentUrl;
    private String attachmentListJson = "";
    private String attachmentCategory = "";
    private String attachmentDesc = "";
    private int attachmentPosition = 0;
    /**
     * Start page index into mediaItems, worked out in onCreate; setupVideoView also reads it when
     * building any page.
     */
    private int currentPosition = 0;
    /**
     * Page last reported by onPageSelected; with the "pos" tag it locates the visible page's view.
     */
    private int currentPageIndex = 0;
    private TextView titleText;
    private ImagePagerAdapter pagerAdapter;

    private VideoView videoView;
    private View currentView;
    private MediaController mediaController;
    /**
     * Set by onPageScrolled when the current page is a video, and cleared once the controls are
     * shown at scroll idle.
     */
    private boolean pendingVideoPlay = false;
    private Handler handler = new Handler();

    private ViewPager viewPager;

    private ProgressDialog progressDialog;



    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image_video_viewpager);

        CommonUtilities.initActivity(this);

        toolbar = findViewById(R.id.toolbar);
        titleText = findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        SessionManager sessionManager = new SessionManager(getApplicationContext());
        HashMap<String, String> user = sessionManager.getUserDetails();
        final String name = user.get("username");
        final String company_name = user.get("companyname");
        final String user_type = user.get("usertype");
        final String company_logo = user.get("companylogo");
        final String user_id = user.get("userid");
        final String token = user.get("token");
        final String user_photo = user.get("userphoto");
        final String gender = user.get("usergender");
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        viewPager = findViewById(R.id.inside_view_pager);

        // getExtras() returns null when the intent carries no extras, so the launching intent must
        // supply these values.
        attachmentListJson = getIntent().getExtras().getString("attachment_list");
        attachmentPosition = getIntent().getExtras().getInt("attachment_position");
        attachmentCategory = getIntent().getExtras().getString("attachment_category");

        Log.d(logTag, "attachlist: " + attachmentListJson);

        try {
            // A JSONException, such as from a missing key, ends the whole loop, keeping only the
            // entries added before it.
            attachmentArray = new JSONArray(attachmentListJson);
            for (int i = 0; i < attachmentArray.length(); i++) {
                JSONObject dataObj = attachmentArray.getJSONObject(i);

                attachmentId = dataObj.getString("attachmentid");
                attachmentType = dataObj.getString("attachmenttype");
                attachmentName = dataObj.getString("attachmentname");
                attachmentUrl = dataObj.getString("attachment");

                // Only the "report" category reads attachmentdesc, so each report entry must have
                // that key.
                if(attachmentCategory.equalsIgnoreCase("report")) {
                    attachmentDesc = CommonUtilities.formatText(dataObj.getString("attachmentdesc"));
                }

                final HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("attachmentid", attachmentId);
                map.put("attachmenttype", attachmentType);
                map.put("attachmentname", attachmentName);
                map.put("attachmentfile", attachmentUrl);

                if(attachmentCategory.equalsIgnoreCase("report")) {
                    map.put("attachmentdesc", attachmentDesc);
                }

                // An empty URL or the literal string "null" leaves the entry without a filetype
                // and without a flag, so it is skipped below.
                if (!attachmentUrl.equals("null") && !attachmentUrl.equals("")) {
                    // Matching is by extension, case-insensitive; any type outside the image and
                    // video lists counts as a document.
                    if (attachmentType.equalsIgnoreCase("png") || attachmentType.equalsIgnoreCase("pneg") || attachmentType.equalsIgnoreCase("jpg") || attachmentType.equalsIgnoreCase("jpeg")) {
                        bitmap = imageLoader.loadImageSync(attachmentUrl);
                        map.put("filetype", "image");
                        map.put("attachment", bitmap);

                        documentFlags.add(false);
                    } else if (attachmentType.equalsIgnoreCase("avi") || attachmentType.equalsIgnoreCase("flv") || attachmentType.equalsIgnoreCase("wmv") || attachmentType.equalsIgnoreCase("mov") || attachmentType.equalsIgnoreCase("mp4")) {
                        map.put("filetype", "video");
                        map.put("attachment", null);

                        documentFlags.add(false);
                    }else{
                        map.put("filetype", "document");
                        map.put("attachment", null);

                        documentFlags.add(true);
                    }
                }

                // Entries without a file have no file type and are skipped
                if("image".equals(map.get("filetype")) || "video".equals(map.get("filetype"))) {
                    // Each entry is checked a second time: images are loaded again with
                    // displayOptions and videos through getVideoFrame. A null result drops the
                    // entry, so later pages move down one index.
                    boolean isAdd = true;

                    if(map.get("filetype").equals("image")){
                        Bitmap bmap = imageLoader.loadImageSync(attachmentUrl, displayOptions);
                        if(bmap==null){
                            isAdd = false;
                        }
                    }else if(map.get("filetype").equals("video")){
                        Bitmap bmap = getVideoFrame(attachmentUrl);
                        if(bmap==null){
                            isAdd = false;
                        }
                    }

                    if(isAdd) {
                        mediaItems.add(map);
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(logTag, e.getMessage());
        }

        // For progress and remark, each document flag overwrites currentPosition, so the last
        // document decides and at most one is subtracted. Example: position 3 with a document at
        // index 1 gives 2. With no documents currentPosition stays 0.
        if(attachmentCategory.equalsIgnoreCase("progress") || attachmentCategory.equalsIgnoreCase("remark")) {
            for (int i = 0; i < documentFlags.size(); i++) {
                if (documentFlags.get(i)) {
                    if (attachmentPosition > i) {
                        currentPosition = attachmentPosition - 1;
                    } else {
                        currentPosition = attachmentPosition;
                    }
                }
            }
        }else if(attachmentCategory.equalsIgnoreCase("report") || attachmentCategory.equalsIgnoreCase("defreport")){
            for (int i = 0; i < documentFlags.size(); i++) {
                if (documentFlags.get(i)) {
                    if (attachmentPosition > i) {
                        currentPosition = attachmentPosition - 1;
                    } else {
                        currentPosition = attachmentPosition;
                    }
                }else{
                    currentPosition = attachmentPosition;
                }
            }
        }

        // The adapter holds the same mediaItems list, not a copy.
        pagerAdapter = new ImagePagerAdapter(this, mediaItems);
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(pageChangeListener);

        // Keeping as many offscreen pages as there are items keeps every page view alive, so the
        // listener's findViewWithTag lookups can find the current page.
        viewPager.setOffscreenPageLimit(mediaItems.size());

        viewPager.setCurrentItem(currentPosition, false);
        pagerAdapter.notifyDataSetChanged();

        // Example: currentPosition 2 of 5 items shows "3 / 5".
        titleText.setText((currentPosition+1)+" / "+mediaItems.size());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.view_image_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(logTag, "id: " + item.getItemId());
        int id = item.getItemId();

        if (id == R.id.action_savetogallery) {
            // The index comes from the toolbar text: "3 / 5" splits on "/" to "3 ", which is
            // trimmed and parsed to 3, minus 1 gives index 2.
            int currIndex = Integer.parseInt(titleText.getText().toString().split("/")[0].trim()) - 1;
            HashMap<String, String> attachmentMap = new HashMap<>();
            attachmentMap.put("attachmentFile", (String) mediaItems.get(currIndex).get("attachmentfile"));
            attachmentMap.put("attachmentName", (String) mediaItems.get(currIndex).get("attachmentname"));
            attachmentMap.put("attachmentType", (String) mediaItems.get(currIndex).get("attachmentType"));

            downloadAttachment(attachmentMap, "File");

            return true;
        }else if( id == android.R.id.home){
            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Shows a blocking progress dialog, then enqueues the file with DownloadManager on a new
     * thread and polls its progress until it reports success.
     */
    public void downloadAttachment(HashMap<String, String> attachmentMap, final String filetype) {
        final String uFile = attachmentMap.get("attachmentFile");
        final String uName = attachmentMap.get("attachmentName");
        final String uType = attachmentMap.get("attachmentType");

        // This path is only written to the log; the DownloadManager request sets its own
        // destination from the same folder and name.
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getPath() + File.separator + uName;

        File file = new File(path);

        Log.d(logTag, "path: " + path + " " + uFile);

        try {
            // The dialog cannot be cancelled; only the success branch in the polling loop
            // dismisses it.
            progressDialog = new ProgressDialog(ViewImageVideoViewPagerActivity.this);

            progressDialog.setTitle(getResources().getString(R.string.txt_title_downloading));
            progressDialog.setMessage(getResources().getString(R.string.txt_document_downloading));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            progressDialog.setCancelable(false);
            progressDialog.show();
            progressDialog.setProgress(0);

            // Enqueue the download and poll its progress until it succeeds
            Thread downloadThread = new Thread() {
                public void run() {
                    try {

                        // The polling loop tests this one-element array, and the success branch
                        // clears it.
                        final boolean[] isDownloading = {true};
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
                        DownloadManager dManager;
                        long downloadID;

                        dManager = (DownloadManager) getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
                        // Only spaces are escaped before parsing; other characters pass through
                        // unchanged.
                        String myUrl = uFile.replace(" ","%20");
                        Uri myDownloadUri = Uri.parse(myUrl);

                        // Saves under the public Downloads folder using the attachment name, and
                        // keeps a notification visible after completion.
                        DownloadManager.Request myRequest = new DownloadManager.Request(myDownloadUri)
                                .setTitle(uName)
                                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,uName)
                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                        downloadID = dManager.enqueue(myRequest);

                        // Polls with no pause between queries; the loop ends only on a successful
                        // status or when an exception reaches the catch below.
                        while(isDownloading[0]) {
                            DownloadManager.Query q = new DownloadManager.Query();
                            q.setFilterById(downloadID);
                            Cursor cursor = dManager.query(q);
                            cursor.moveToFirst();
                            int bytes_downloaded = cursor.getInt(cursor
                                    .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            // On success the loop stops after this pass, so one last progress
                            // value is still computed and posted.
                            if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                                isDownloading[0] = false;

                                progressDialog.dismiss();
                            }

                            // Example: 512 of 2048 bytes gives 51200 / 2048 = 25. The long
                            // multiplier keeps large byte counts from overflowing int; a total of
                            // zero throws ArithmeticException, which the catch logs, ending the
                            // loop.
                            final int dl_progress = (int) ((bytes_downloaded * 100L) / bytes_total);

                            // Dialog progress is updated on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.setProgress(dl_progress);
                                }
                            });

                            cursor.close();
                        }

                    } catch (Exception e) {
                        Log.d(logTag, "Error: " + e);
                    }
                }
            };
            downloadThread.start();

        } catch (Exception e) {
            Log.e("ERROR", "Error -> " + e.getMessage());
        }

    }

    /**
     * Shows the loading views, hides the play overlay, and points the VideoView at the URL;
     * playback itself is not started here.
     */
    public void setupVideoView(VideoView videoView, String videoUrl, ProgressBar progressBar, ImageView videoBgImg, LinearLayout playLayout, MediaController mediaController){
        progressBar.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.VISIBLE);
        videoBgImg.setVisibility(View.VISIBLE);
        playLayout.setVisibility(View.GONE);
        try {
            mediaController.setAnchorView(videoView);
            mediaController.hide();
            Uri video = Uri.parse(videoUrl);
            // The check uses currentPosition, the start page, not the page being built, so
            // controls are attached only when the start page is a video.
            if(mediaItems.get(currentPosition).get("filetype").equals("video")) {
                videoView.setMediaController(mediaController);
            }
            videoView.setVideoURI(video);
            videoView.requestFocus();
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // Hide the loading views and show an early frame of the video
            public void onPrepared(MediaPlayer mp) {
                try {
                    progressBar.setVisibility(View.GONE);
                    videoBgImg.setVisibility(View.GONE);
                    // Seeks 100 ms in so the view shows a frame instead of staying blank.
                    videoView.seekTo(100);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches one frame from a video URL. onCreate uses it only to test that the video is
     * reachable; any exception yields null.
     */
    public Bitmap getVideoFrame(String vidPath){
        MediaMetadataRetriever retriever = null;
        try
        {
            retriever = new MediaMetadataRetriever();
            // Passes an empty header map for the remote source.
            retriever.setDataSource(vidPath, new HashMap<String, String>());

            // With no time given, the retriever picks the frame; the finally block still releases
            // the retriever before the value is returned.
            return retriever.getFrameAtTime();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (retriever != null)
            {
                try
                {
                    retriever.release();
                }
                catch (java.io.IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Builds one page per mediaItems entry, each an inflated view tagged by position for the
     * scroll listener.
     */
    public class ImagePagerAdapter extends PagerAdapter {

        LayoutInflater inflater;
        private ArrayList<HashMap<String, Object>> items;
        private Context context;

        public ImagePagerAdapter(final Context context, ArrayList<HashMap<String, Object>> items) {
            this.context = context;
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {

            // The inflater from the constructor is replaced on each call with the system layout
            // inflater.
            inflater = (LayoutInflater) ViewImageVideoViewPagerActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent and added to the container by hand below.
            final View imageLayout = inflater.inflate(R.layout.view_pager_image_video2, null);

            final VideoView videoView = (VideoView) imageLayout.findViewById(R.id.vv_full_screen);
            final ImageView videoBgImg = (ImageView) imageLayout.findViewById(R.id.img_video_bg);
            final TouchImageView imageView = (TouchImageView) imageLayout.findViewById(R.id.img_full_screen);
            final ProgressBar progressBar = (ProgressBar) imageLayout.findViewById(R.id.pBar);
            final LinearLayout playLayout = (LinearLayout) imageLayout.findViewById(R.id.ll_video_play);
            LinearLayout captionLayout = (LinearLayout) imageLayout.findViewById(R.id.ll_caption);
            TextView captionText = (TextView) imageLayout.findViewById(R.id.tv_caption);
            final MediaController mediaController = new MediaController(ViewImageVideoViewPagerActivity.this);

            // The tag "pos" plus the index is the key that pageChangeListener uses with
            // findViewWithTag.
            imageLayout.setTag("pos" + position);

            String fileType = (String) items.get(position).get("filetype");
            String fileProgressItem = (String) items.get(position).get("attachmentfile");
            Bitmap bmp = (Bitmap)items.get(position).get("attachment");

            // Shows a caption only for reports with a non-empty description; other pages keep the
            // layout's default caption visibility.
            if(attachmentCategory.equalsIgnoreCase("report")) {
                String fileDesc = (String) items.get(position).get("attachmentdesc");
                if(!fileDesc.equalsIgnoreCase("")){
                    captionText.setText(fileDesc);
                    captionLayout.setVisibility(View.VISIBLE);
                }
            }

            if (fileType.equalsIgnoreCase("image")) {
                imageView.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);

                // Loads from the URL rather than the stored bitmap, with a half-size thumbnail
                // first and every variant cached on disk.
                Glide.with(context)
                        .load(fileProgressItem)
                        .thumbnail(0.5f)
                        .crossFade()
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                        .into(imageView);

            } else if (fileType.equalsIgnoreCase("video")) {
                imageView.setVisibility(View.GONE);
                setupVideoView(videoView, fileProgressItem, progressBar, videoBgImg, playLayout, mediaController);

            }
            // The added view is also the key object, which isViewFromObject matches by identity.
            view.addView(imageLayout);
            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // The default reports every page as unchanged, so notifyDataSetChanged does not
            // rebuild existing pages.
            return super.getItemPosition(object);
        }


    }

    /**
     * Pauses video while pages move and shows the video controls once scrolling stops on a video
     * page.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // The counter text set here is parsed again by the save action, so its "n / total"
            // format must stay.
            titleText.setText((position+1)+" / "+mediaItems.size());
            currentPageIndex = position;

            Log.d(logTag, "onpagescrollposition: " + currentPageIndex);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

            Log.d(logTag,"state: "+state);

            // Runs on every scroll state change and attaches a fresh MediaController to the
            // current page's VideoView each time.
            currentView = viewPager.findViewWithTag("pos" + currentPageIndex);
            videoView = (VideoView)currentView.findViewById(R.id.vv_full_screen);

            mediaController = new MediaController(ViewImageVideoViewPagerActivity.this);
            videoView.setMediaController(mediaController);
            mediaController.hide();

            switch (state) {

                case ViewPager.SCROLL_STATE_IDLE:

                    // Acts only after a scroll that began on a video page; a non-video page keeps
                    // the flag until the next scroll.
                    if(pendingVideoPlay) {
                        if(mediaItems.get(currentPageIndex).get("filetype").equals("video")){
                            Log.d(logTag,"isshowing: " +mediaController.isShowing()+"");
                            if(!mediaController.isShowing()){
                                Log.d(logTag,"hereeh");
                                mediaController.show();
                            }

                            pendingVideoPlay = false;
                        }else{
                            mediaController.hide();
                        }
                    }

                    break;
            }

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            // Called repeatedly while scrolling; each call looks up the page from the last
            // onPageSelected index and pauses its video if it is playing.
            currentView = viewPager.findViewWithTag("pos" + currentPageIndex);
            videoView = (VideoView)currentView.findViewById(R.id.vv_full_screen);

            mediaController = new MediaController(ViewImageVideoViewPagerActivity.this);

            Log.d(logTag,"isplaying: "+videoView.isPlaying()+" "+currentPageIndex);
            mediaController.hide();
            if(videoView.isPlaying()){
                videoView.pause();
            }

            Log.d(logTag,"pos: "+position);

            // Which flag value is kept depends on the page last selected, not on the position
            // being scrolled to.
            if(mediaItems.get(currentPageIndex).get("filetype").equals("video")) {

                pendingVideoPlay = true;

            }else{

                pendingVideoPlay = false;
            }

        }
    };

}
