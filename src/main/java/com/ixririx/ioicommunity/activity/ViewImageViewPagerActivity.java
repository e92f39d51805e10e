/*
 * Shows a swipeable set of zoomable images with a "page / pages" counter in the toolbar. onCreate
 * reads the image list and start page from the intent. It then sets an adapter that builds one
 * TouchImageView per page and loads its URL through Universal Image Loader with memory and disk
 * caching. A page-change listener keeps the counter in step. The adapter and the counter both read
 * the images field, which onCreate replaces before either of them is set up.
 */
package com.ixririx.ioicommunity.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.helper.TouchImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Full-screen pager over the images of an event gallery or a panic event. The intent carries
 * "images", a list of maps whose "image" value is the image URL, and "image_position", the page to
 * open first.
 */
public class ViewImageViewPagerActivity extends AppCompatActivity {

    /**
     * Starts as an empty list, so the pager and the counter show nothing, rather than failing on
     * null, when the intent has no "images" extra.
     */
    private ArrayList<HashMap<String, Object>> images = new ArrayList<>();
    private TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image_video_viewpager);
        titleText = findViewById(R.id.toolbar_title);
        ViewPager viewPager = findViewById(R.id.inside_view_pager);

        Bundle extras = getIntent().getExtras();
        int position = 0;
        if (extras != null) {
            if (extras.getSerializable("images") != null) {
                images = (ArrayList<HashMap<String, Object>>) extras.getSerializable("images");
            }
            // getInt gives 0 when "image_position" is absent, so the first page opens.
            position = extras.getInt("image_position");
        }

        // considerExifParams makes photos appear in the orientation their EXIF data records.
        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A fresh view is built for each page and returned as the page's key, which is why
                // isViewFromObject can compare by identity and destroyItem can remove the object
                // directly.
                ImageView imageView = new TouchImageView(ViewImageViewPagerActivity.this);
                ImageLoader.getInstance().displayImage((String) images.get(position).get("image"), imageView, options);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPageCount(position);
            }
        });
        viewPager.setCurrentItem(position);
        // Called directly because the pager may report no selection for a page that is already
        // current, such as position 0, which would leave the title empty.
        showPageCount(position);
    }

    /** Shows "page / pages" in the title, counting from 1. */
    private void showPageCount(int position) {
        // For example, position 2 of 5 images shows "3 / 5"; an empty list leaves the title blank.
        titleText.setText(images.isEmpty() ? "" : (position + 1) + " / " + images.size());
    }
}
