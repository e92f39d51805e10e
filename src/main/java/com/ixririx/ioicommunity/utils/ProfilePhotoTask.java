/*
 * Shows a profile photo with a progress bar. Before the background step, it hides the photo views
 * and shows the bar. An empty or unsupported URL gets a gray default icon. Otherwise Universal
 * Image Loader displays the URL with memory and disk caching and EXIF orientation, and the icon is
 * set if the view has no drawable right after that call. The background step does nothing;
 * afterwards a one-second delay hides the bar and reveals the views. Every userType and gender
 * branch picks the same drawable.
 */
package com.ixririx.ioicommunity.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixririx.ioicommunity.R;

public class ProfilePhotoTask extends AsyncTask<Void, Void, Void> {

    private String imageUrl;
    private String gender;
    /**
     * Defaults to "", so the two constructors without a userType fall into the general branch
     * below.
     */
    private String userType = "";
    private ProgressBar progressBar;
    private ImageView photoView;
    /**
     * Optional second view, null for two constructors; it is hidden and revealed together with
     * photoView.
     */
    private ImageView secondaryView;

    private com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();

    public ProfilePhotoTask(String imageUrl, String gender, ProgressBar progressBar, ImageView photoView) {
        this.imageUrl = imageUrl;
        this.gender = gender;
        this.progressBar = progressBar;
        this.photoView = photoView;
    }

    public ProfilePhotoTask(String imageUrl, String gender, ProgressBar progressBar, ImageView photoView, ImageView secondaryView) {
        this.imageUrl = imageUrl;
        this.gender = gender;
        this.progressBar = progressBar;
        this.photoView = photoView;
        this.secondaryView = secondaryView;
    }

    public ProfilePhotoTask(String imageUrl, String gender, ProgressBar progressBar, ImageView photoView, String userType) {
        this.imageUrl = imageUrl;
        this.gender = gender;
        this.userType = userType;
        this.progressBar = progressBar;
        this.photoView = photoView;
    }

    public ProfilePhotoTask(String imageUrl, String gender, ProgressBar progressBar, ImageView photoView, ImageView secondaryView, String userType) {
        this.imageUrl = imageUrl;
        this.gender = gender;
        this.userType = userType;
        this.progressBar = progressBar;
        this.photoView = photoView;
        this.secondaryView = secondaryView;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressBar.setVisibility(View.VISIBLE);
        photoView.setVisibility(View.GONE);
        if(secondaryView != null){
            secondaryView.setVisibility(View.GONE);
        }

        // imageUrl must be non-null, or equals throws here; in the visitor branch a null gender
        // also throws, because no try surrounds it.
        if (imageUrl.equals("") || !CommonUtilities.isSupportedFormat(imageUrl, "image")) {
            if(userType.equals("visitor")){
                if (gender.equalsIgnoreCase("M")) {
                    photoView.setImageResource(R.drawable.icn_user_gray);
                } else if (gender.equalsIgnoreCase("F")) {
                    photoView.setImageResource(R.drawable.icn_user_gray);
                } else {
                    photoView.setImageResource(R.drawable.icn_user_gray);
                }
            }else if(userType.equals("SECGUARDHS") || userType.equals("SECGUARD")){
                photoView.setImageResource(R.drawable.icn_user_gray);
            }else {
                try {
                    if (gender.equalsIgnoreCase("M")) {
                        photoView.setImageResource(R.drawable.icn_user_gray);
                    } else if (gender.equalsIgnoreCase("F")) {
                        photoView.setImageResource(R.drawable.icn_user_gray);
                    } else {
                        photoView.setImageResource(R.drawable.icn_user_gray);
                    }
                } catch (Exception e) {
                    Log.e("DownloadProfilePhoto", "Error :" + e.getMessage());
                }
            }

        }else {
            com.nostra13.universalimageloader.core.DisplayImageOptions.Builder optionsBuilder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
            optionsBuilder.considerExifParams(true);
            optionsBuilder.cacheInMemory(true);
            optionsBuilder.cacheOnDisk(true);
            com.nostra13.universalimageloader.core.DisplayImageOptions options = optionsBuilder.build();
            // displayImage loads asynchronously, so the check below sees the view as it is right
            // after the call, which may still be an earlier image.
            imageLoader.displayImage(imageUrl, photoView, options);
            // With no drawable yet, the gray icon stands in; a later successful load replaces it.
            if (photoView.getDrawable() == null) {
                if(userType.equals("visitor")){
                    if (gender.equalsIgnoreCase("M")) {
                        photoView.setImageResource(R.drawable.icn_user_gray);
                    } else if (gender.equalsIgnoreCase("F")) {
                        photoView.setImageResource(R.drawable.icn_user_gray);
                    } else {
                        photoView.setImageResource(R.drawable.icn_user_gray);
                    }
                }
                else if(userType.equals("SECGUARDHS") || userType.equals("SECGUARD")){
                    photoView.setImageResource(R.drawable.icn_user_gray);
                }
                else {
                    try {
                        if (gender.equalsIgnoreCase("M")) {
                            photoView.setImageResource(R.drawable.icn_user_gray);
                        } else if (gender.equalsIgnoreCase("F")) {
                            photoView.setImageResource(R.drawable.icn_user_gray);
                        } else {
                            photoView.setImageResource(R.drawable.icn_user_gray);
                        }
                    } catch (Exception e) {
                        Log.e("DownloadProfilePhoto", "Error :" + e.getMessage());
                    }
                }

            }
        }
        Log.d("TAG", "DownloadProfilePhoto");
    }

    /**
     * No work is done here; the task exists to run onPreExecute and then onPostExecute on the UI
     * thread.
     */
    @Override
    protected Void doInBackground(Void... voids) {
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // onPostExecute runs on the main thread, so this Handler posts to the main looper; the
        // 1000 ms wait is fixed and not tied to the image load finishing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                photoView.setVisibility(View.VISIBLE);
                if(secondaryView != null) {
                    secondaryView.setVisibility(View.VISIBLE);
                }
            }
        }, 1000);
    }
}
