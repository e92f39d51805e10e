/*
 * Binds a list of Person objects to list rows showing a photo and a name. The constructor builds
 * display options that honour EXIF orientation and cache images in memory and on disk. getView
 * reuses rows through a view holder and either starts a load with those options or shows a gray
 * placeholder. The shared imageListener flips a row between image and progress bar, finding the
 * bar in progressBars through the position tag on the photo, and sets the placeholder again when a
 * load fails.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixririx.ioicommunity.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import app.defect.model.Person;

import java.util.ArrayList;
import java.util.List;

public class SecurityGuardAdapter extends BaseAdapter {

    private ArrayList<Person> residents;
    public LayoutInflater inflater = null;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private Context context;
    private DisplayImageOptions displayOptions;
    /**
     * Bars indexed by row position, filled as getView first sees each position and read by the
     * load callbacks.
     */
    private ArrayList<ProgressBar> progressBars = new ArrayList<ProgressBar>();

    public SecurityGuardAdapter(Context context, List<Person> residents) {

        DisplayImageOptions.Builder displayBuilder = new DisplayImageOptions.Builder();
        displayBuilder.considerExifParams(true);
        displayBuilder.cacheInMemory(true);
        displayBuilder.cacheOnDisk(true);
        this.displayOptions = displayBuilder.build();

        this.context = context;
        // The list must be an ArrayList or this cast throws ClassCastException.
        this.residents = (ArrayList<Person>) residents;

        // With a null context the inflater stays null. Inflating a new row in getView then throws
        // inside its try, and convertView is returned as passed.
        if (context != null)
            inflater = (LayoutInflater) context
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return residents.size();
    }

    @Override
    public Object getItem(int position) {

        // A position at or past the end returns null instead of throwing.
        if (residents.size() > position)
            return residents.get(position);
        else
            return null;
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        try {

            final SecurityGuardViewHolder holder;
            if (convertView == null) {
                view = inflater.inflate(R.layout.list_single_security_guard_item, null);
                holder = new SecurityGuardViewHolder();
                holder.photo = (ImageView) view.findViewById(R.id.img_photo);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.pb_photo);
                holder.nameText = (TextView) view.findViewById(R.id.tv_user_name);
                view.setTag(holder);
                // New rows tag the photo with their position and store their bar at that index
                // until there is one bar per resident.
                if (progressBars.size() < residents.size()) {
                    holder.photo.setTag(position);
                    progressBars.add(position, holder.progressBar);
                }
            } else {
                holder = (SecurityGuardViewHolder) view.getTag();
                // A recycled row appends its bar only when position equals the list size, so
                // indexes stay aligned with positions.
                if (progressBars.size() < residents.size()) {
                    if (progressBars.size() == position)
                        progressBars.add(position, holder.progressBar);
                }
            }
            Person resident = residents.get(position);
            String photo = resident.getPhoto();

            // Only an empty string skips loading. A null photo makes equals throw, and the empty
            // catch leaves the row partly bound.
            if (!(photo.equals(""))) {
                imageLoader.displayImage(photo, holder.photo, displayOptions, imageListener);
            } else {
                // No load will run for this row, so the bar is hidden and the photo is shown here.
                holder.progressBar.setVisibility(View.GONE);
                holder.photo.setVisibility(View.VISIBLE);
                holder.photo.setImageResource(R.drawable.icn_user_gray);
            }

            holder.nameText.setText(resident.getName());
        } catch (Exception e) {
        }

        return view;
    }


    /**
     * Each callback reads the Integer position tag from the ImageView to find its bar. Started
     * shows the bar over a hidden image, and the other three reverse that.
     */
    private ImageLoadingListener imageListener = new ImageLoadingListener() {
        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            ImageView imageView = (ImageView) view;
            int position = (Integer) imageView.getTag();
            ProgressBar progressBar = progressBars.get(position);

            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {

            ImageView imageView = (ImageView) view;
            int position = (Integer) imageView.getTag();
            ProgressBar progressBar = progressBars.get(position);

            imageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            ImageView imageView = (ImageView) view;
            int position = (Integer) imageView.getTag();

            // The bar is hidden before the gender lookup, so even if that lookup fails, the image
            // is left visible with no spinner.
            ProgressBar progressBar = progressBars.get(position);

            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            try {
                Person resident = residents.get(position);
                String gender = resident.getGender();

                // Every gender branch sets the same gray user icon.
                if (gender.equals("M")) {
                    imageView.setImageResource(R.drawable.icn_user_gray);
                } else if (gender.equals("F")) {
                    imageView.setImageResource(R.drawable.icn_user_gray);
                } else {
                    imageView.setImageResource(R.drawable.icn_user_gray);
                }
            } catch (Exception e) {
                Log.wtf("Tamsin", "Error :" + e.getMessage());
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            ImageView imageView = (ImageView) view;
            int position = (Integer) imageView.getTag();
            Person resident = residents.get(position);
            String photo = resident.getPhoto();

            // The loaded bitmap is set before the image is shown again and the bar is hidden.
            imageView.setImageBitmap(loadedImage);

            ProgressBar progressBar = progressBars.get(position);

            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

        }
    };

    /**
     * Caches a row's photo, bar and name views as the row's tag so that reuse skips findViewById.
     */
    private class SecurityGuardViewHolder {
        ImageView photo;
        ProgressBar progressBar;
        TextView nameText;
    }
}
