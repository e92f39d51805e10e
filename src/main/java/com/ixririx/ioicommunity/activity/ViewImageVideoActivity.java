/*
 * Displays an attachment described by four intent extras: its URL, file type, format type and
 * name. Image types load into a zoomable WebView with a bottom bar. Video types go to a VideoView
 * through playVideo, which shows a progress dialog until the player is prepared. Any other type
 * leaves the views as the layout sets them. The menu depends on formatType. Save-to-gallery queues
 * a DownloadManager download into the public Downloads folder, and a background thread polls it to
 * drive a progress dialog. Share copies the file into an app-specific Downloads subfolder and
 * sends it with ACTION_SEND. Both paths first use isInsideFolder to reject names that resolve
 * outside their folder.
 */
package com.ixririx.ioicommunity.activity;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.gcm.WakeLockHelper;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class ViewImageVideoActivity extends AppCompatActivity {

    private VideoView videoView;
    private RelativeLayout bottomLayout;
    private ImageButton shareButton;
    private WebView webView;
    /**
     * downloadDialog belongs to downloadFile and its polling thread. progressDialog belongs to
     * playVideo.
     */
    private ProgressDialog downloadDialog, progressDialog;

    /**
     * These start as empty strings and are replaced from the extras in onCreate. A missing key
     * gives null.
     */
    private String attachmentFile="", attachmentType="", formatType="", attachmentName="";
    private String tag = "ViewImageVideoActivity";

    /**
     * Built by shareFile from the download folder and attachmentName, then attached to the share
     * intent.
     */
    private Uri fileUri;

    Handler handler = new Handler();

    private BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WakeLockHelper.acquire2(getApplicationContext());
            WakeLockHelper.release();
        }
    };

    public void playVideo(){
        // The dialog cannot be cancelled and is dismissed only in the prepared callback below.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.loading_progress));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        try {

            MediaController mediaController = new MediaController(this);
            // Anchoring the controller to the video view places the playback controls over it.
            mediaController.setAnchorView(videoView);

            // Get the URL from String VideoURL
            Uri video = Uri.parse(attachmentFile);
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(video);

        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }

        videoView.requestFocus();
        // Preparation finishes later on the main thread, so registering the listener after
        // setVideoURI still receives the prepared player.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // Close the progress bar and play the video
            public void onPrepared(MediaPlayer mp) {
                progressDialog.dismiss();
                videoView.start();
            }
        });

    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image_video);

        CommonUtilities.setOrientationByScreenSize(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);

        // With the up indicator set to the back icon, a tap on it arrives as android.R.id.home in
        // onOptionsItemSelected, which calls onBackPressed.
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        SessionManager sm = new SessionManager(getApplicationContext());
        HashMap<String, String> loginHM = sm.getUserDetails();
        String email = loginHM.get("username");
        String company_name = loginHM.get("companyname");
        String userType = loginHM.get("usertype");
        String company_logo = loginHM.get("companylogo");
        String user_ID = loginHM.get("userid");
        String token = loginHM.get("token");
        String user_photo = loginHM.get("userphoto");
        String user_gender = loginHM.get("usergender");

        String android_id = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        videoView = (VideoView) findViewById(R.id.video_view);
        bottomLayout = (RelativeLayout) findViewById(R.id.rl_bottom);
        shareButton = (ImageButton) findViewById(R.id.img_share);
        webView = (WebView) findViewById(R.id.webView);

        // All four values come from extras; attachmentType and formatType are later used in string
        // comparisons.
        attachmentFile = getIntent().getExtras().getString("attachmentFile");
        attachmentType = getIntent().getExtras().getString("attachmentType");
        formatType = getIntent().getExtras().getString("formatType");
        attachmentName = getIntent().getExtras().getString("attachmentName");
        toolbarTitle.setText(attachmentName);

        // The comparisons are case-sensitive. For example, "PNG" or "MP4" matches neither branch,
        // so no content is loaded.
        if (attachmentType.equals("png") || attachmentType.equals("jpg") || attachmentType.equals("jpeg")) {
            videoView.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            webView.setVisibility(View.VISIBLE);
            // Unlike the advertisement screen, zoom is enabled here, so images can be pinch-zoomed
            // without on-screen buttons.
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.loadUrl(attachmentFile);

        } else if (attachmentType.equals("avi") || attachmentType.equals("flv") || attachmentType.equals("wmv") || attachmentType.equals("mov") || attachmentType.equals("mp4") || attachmentType.equals("mkv")) {
            videoView.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            // Video plays in the VideoView through playVideo, with the web view and bottom bar
            // hidden.
            playVideo();
        }

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareFile("Picture");
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // "image" in any letter case picks the image menu, and any other value picks the video
        // menu. onOptionsItemSelected uses the same test, so each menu is handled by its own
        // switch.
        if (formatType.equalsIgnoreCase("image")){
            menuInflater.inflate(R.menu.view_image_menu, menu);
        }else{
            menuInflater.inflate(R.menu.view_video_menu, menu);

        }
        // Returning true is what makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        HashMap<String, String> attachmentDetails;
        Log.d(tag, "id: "+item.getItemId());
        if (formatType.equalsIgnoreCase("image")){
            switch (item.getItemId()) {
                case android.R.id.home:
                    onBackPressed();
                    return true;
                // The map carries the three keys that downloadFile reads back by the same names.
                case R.id.action_savetogallery:
                    attachmentDetails = new HashMap<>();
                    attachmentDetails.put("attachmentFile", attachmentFile);
                    attachmentDetails.put("attachmentName", attachmentName);
                    attachmentDetails.put("attachmentType", attachmentType);
                    downloadFile(attachmentDetails, "Picture");
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }else{
            switch (item.getItemId()) {
                case android.R.id.home:
                    onBackPressed();
                    return true;
                case R.id.action_savetogallery:
                    attachmentDetails = new HashMap<>();
                    attachmentDetails.put("attachmentFile", attachmentFile);
                    attachmentDetails.put("attachmentName", attachmentName);
                    attachmentDetails.put("attachmentType", attachmentType);
                    downloadFile(attachmentDetails, "Video");
                    return true;
                case R.id.action_share:
                    shareFile("Video");
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }

        }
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
     * Canonical paths resolve ".." and symbolic links before comparing. A separator is appended to
     * the base so that a sibling folder sharing a prefix does not match. For example, with base
     * /s/Download, the name "../a" resolves to /s/a and fails. /s/Download2/f also fails because
     * it does not start with "/s/Download/". An empty name resolves to the folder itself and fails
     * too.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    public void shareFile(String name){
        int count;
        try {
            // getExternalFilesDir returns an app-specific directory, here Downloads/Picture or
            // Downloads/Video, and creates it when needed.
            File folder = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + "/" + name);
            File file = new File(folder, attachmentName);
            // A rejected name returns before any network access, so nothing is downloaded or
            // shared.
            if (!isInsideFolder(folder, file)) {
                Log.e(tag, "invalid file name: " + attachmentName);
                return;
            }

            URL url = new URL(attachmentFile);
            URLConnection conection = url.openConnection();
            conection.connect();
            conection.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(url.openStream(), 8192);

            Log.d(tag, "file: " + file);
            OutputStream output = new FileOutputStream(file);

            byte data[] = new byte[1024];

            // read returns -1 at end of stream. Each other call writes exactly the count of bytes
            // it just read.
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.flush();

            output.close();
            input.close();
        }catch (Exception e){
            // Any network or file error is logged with its message, and control moves on to the
            // sharing step.
            Log.e("Error: ", e.getMessage());
        }

        // The file: URI points to the same folder and attachmentName the copy loop wrote to.
        fileUri = Uri.parse("file://"+getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + "/" + name).getPath() +File.separator + attachmentName);
        Log.d(tag, "uri: " + fileUri);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, fileUri);
        if (name.equalsIgnoreCase("Video"))
            share.setType("video/*");
        else
            share.setType("image/*");

        // Lets the receiving app read the shared URI.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The chooser lets the user choose the target app, using the shared title string.
        startActivity(Intent.createChooser(share, getResources().getString(R.string.txt_share)));
    }

    public void downloadFile(HashMap<String, String> attachmentDetails, String filePath) {

        final String url = attachmentDetails.get("attachmentFile");
        final String fileName = attachmentDetails.get("attachmentName");
        final String fileType = attachmentDetails.get("attachmentType");
        // The destination is the public Downloads folder plus the attachment name. It is the same
        // place the DownloadManager request targets below.
        final String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + fileName;
        File file = new File(path);

        Log.d(tag, "path: "+path+" "+url);

        try {
            // The path is checked before any dialog or thread is created, so a rejected name
            // leaves no UI behind.
            if (!isInsideFolder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file)) {
                Log.e(tag, "invalid file name: " + fileName);
                return;
            }

            // A horizontal bar from 0 to 100 that cannot be cancelled. It is dismissed only once
            // polling sees a successful status.
            downloadDialog = new ProgressDialog(this);
            downloadDialog.setTitle(getResources().getString(R.string.txt_title_downloading));
            downloadDialog.setMessage(getResources().getString(R.string.txt_document_downloading));
            downloadDialog.setIndeterminate(false);
            downloadDialog.setMax(100);
            downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            downloadDialog.setCancelable(false);
            downloadDialog.show();
            downloadDialog.setProgress(0);
            // Polling DownloadManager in a loop runs on its own thread so the UI thread is not
            // blocked.
            Thread downloadThread = new Thread(){
                public void run() {
                    try {
                        final boolean[] downloading = {true};
                        File direct = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        direct.mkdirs();
                        DownloadManager mgr = (DownloadManager) getApplication().getSystemService(Context.DOWNLOAD_SERVICE);

                        // Only spaces are percent-encoded. For example, "a b.mp4" becomes
                        // "a%20b.mp4", and other characters pass through unchanged.
                        Uri downloadUri = Uri.parse(url.replace(" ", "%20"));
                        DownloadManager.Request request = new DownloadManager.Request(downloadUri);

                        request.setTitle(fileName).setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                        // The system notification stays visible during the download and after it
                        // completes.
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                        long downloadId = mgr.enqueue(request);
                        // The flag is a one-element array so it can be changed inside the loop.
                        // The loop exits only when the status reads successful or an exception is
                        // thrown.
                        while (downloading[0]) {

                            DownloadManager.Query q = new DownloadManager.Query();
                            // Filtering by the id returned from enqueue makes the cursor's first
                            // row describe this download.
                            q.setFilterById(downloadId);

                            Cursor cursor = mgr.query(q);

                            cursor.moveToFirst();
                            int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                            if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                                downloading[0] = false;
                                downloadDialog.dismiss();
                            }

                            // Multiplying by 100L does the arithmetic in long, so large byte
                            // counts do not overflow int. For example, 25,000,000 bytes times 100
                            // is 2.5 billion, which is above Integer.MAX_VALUE but fine as a long.
                            // 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25.
                            final int dl_progress = (int) ((bytes_downloaded * 100L) / bytes_total);

                            // The progress value is posted to the UI thread, which owns the
                            // dialog's views.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    downloadDialog.setProgress(dl_progress);

                                }
                            });
                            // The cursor is closed on each pass because every iteration runs a
                            // fresh query.
                            cursor.close();

                        }
                    } catch (Exception e){
                        Log.d(tag, "Error: " + e);
                    }

                }
            };
            // The thread starts once the dialog is showing, so the first progress update lands on
            // a visible bar.
            downloadThread.start();

        }catch(Exception e){
            Log.e("ERROR", "Error -> " + e.getMessage() );

        }

    }
}
