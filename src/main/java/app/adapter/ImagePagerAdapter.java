/*
 * Pages a list of bitmaps in a ViewPager with one zoomable image per page. Each page view is
 * inflated when the pager asks for it and removed when the pager drops it.
 */
package app.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.helper.TouchImageView;

import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {

    private LayoutInflater inflater;
    private ArrayList<Bitmap> bitmaps;

    public ImagePagerAdapter(Context context, ArrayList<Bitmap> bitmaps, Dialog dialog) {
        this.bitmaps = bitmaps;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Removes the view that instantiateItem returned, which the pager hands back here as object.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return bitmaps.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View imageLayout = inflater.inflate(R.layout.sliding_images, container, false);
        final TouchImageView zoomImageView = imageLayout.findViewById(R.id.image);

        zoomImageView.setImageBitmap(bitmaps.get(position));

        // PagerAdapter requires the page to be added to the container before it is returned. The
        // returned view is the key that isViewFromObject later matches.
        container.addView(imageLayout, 0);
        return imageLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * Returning null here, with restoreState left empty, means no pager state is saved or
     * restored.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }
}
