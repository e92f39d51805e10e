/*
 * Binds a list of string maps to grid cells that each show a photo, a name and a relationship.
 * getView reuses cells through a view holder. When a photo URL is present it starts an
 * asynchronous load with the shared ImageLoader; otherwise it shows a placeholder icon. The shared
 * imageListener switches each cell between its image and its progress bar. It finds the bar by
 * reading the Integer position stored as the photo's tag and indexing progressBars, so that list
 * must hold an entry at every position a tag can carry.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixririx.ioicommunity.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResidentGridAdapter extends SimpleAdapter {

    /**
     * This is the list passed to super, cast to its concrete type, so data must be an ArrayList or
     * the constructor throws. Only its size is read, to cap how many bars progressBars collects.
     */
    private ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
    public LayoutInflater inflater = null;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Progress bars indexed by list position and filled as getView first meets each position. The
     * loading callbacks look bars up here, because they receive only the ImageView.
     */
    private ArrayList<ProgressBar> progressBars = new ArrayList<ProgressBar>();

    private Context context;

    public ResidentGridAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {

        super(context, data, resource, from, to);
        this.context = context;
        this.items = (ArrayList<HashMap<String, String>>) data;

        this.inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        try {

            final ResidentGridViewHolder holder;
            if (convertView == null) {

                vi = inflater.inflate(R.layout.grid_item_resident, null);
                holder = new ResidentGridViewHolder();
                holder.photo = (ImageView) vi.findViewById(R.id.img_photo);
                holder.progressBar = (ProgressBar) vi.findViewById(R.id.pb_photo);
                holder.nameText = (TextView) vi.findViewById(R.id.tv_name);
                holder.relationText = (TextView) vi.findViewById(R.id.tv_relationship);
                vi.setTag(holder);


                // Only freshly inflated cells get a position tag. Bars are added until there is
                // one per item. For example, with 3 items, new cells at positions 0, 1 and 2 add
                // bars at indexes 0, 1 and 2.
                if (progressBars.size() < items.size()) {
                    holder.photo.setTag(position);
                    progressBars.add(position, holder.progressBar);
                }

            } else {
                holder = (ResidentGridViewHolder) vi.getTag();
                // A recycled cell adds its bar only when position equals the list's current size,
                // so entries are only ever appended in order.
                if (progressBars.size() < items.size()) {
                    if (progressBars.size() == position)
                        progressBars.add(position, holder.progressBar);
                }
            }

            // A key missing from the map yields null, so the equals calls below throw, and the
            // catch at the end turns that into a log line.
            HashMap<String, String> item = (HashMap<String, String>) getItem(position);

            String photo = item.get("photo");
            String gender = item.get("gender");
            String name = item.get("name");
            String relation = item.get("relation");

            // Both an empty string and the literal text "null" mean there is no photo. In that
            // case the bar is hidden here, because no load will run to hide it.
            if (!(photo.equals("")) && !(photo.equals("null"))) {
                imageLoader.displayImage(photo, holder.photo, imageListener);
            } else {
                holder.progressBar.setVisibility(View.GONE);
                holder.photo.setVisibility(View.VISIBLE);
                // Every gender case sets the same gray user icon.
                switch (gender) {
                    case "M":
                        holder.photo.setImageResource(R.drawable.icn_user_gray);
                        break;
                    case "F":
                        holder.photo.setImageResource(R.drawable.icn_user_gray);
                        break;
                    default:
                        holder.photo.setImageResource(R.drawable.icn_user_gray);
                        break;
                }
            }

            holder.nameText.setText(name);
            // The text "null" or an empty relation shows a dash. MASTERTENANT in any letter case
            // is replaced by the localized string in upper case, and any other value is shown
            // unchanged.
            if (relation.equals("null")||TextUtils.isEmpty(relation)){
                holder.relationText.setText("-");
            }else {
                if (relation.equalsIgnoreCase("MASTERTENANT")){
                    String translate = context.getResources().getString(R.string.txt_master_tenant).toUpperCase();
                    holder.relationText.setText(translate);
                }else
                    holder.relationText.setText(relation);

            }


        } catch (Exception e) {
            // Errors are only logged, and the cell is returned bound as far as it got.
            Log.d("Tamsin", "Error :" + e.getMessage());
        }


        return vi;
    }


    /**
     * All cells share this listener. Each callback reads the position tag and gets the matching
     * bar. Started hides the image and shows the bar; cancelled, failed and complete show the
     * image and hide the bar.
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
            ProgressBar progressBar = progressBars.get(position);

            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            ImageView imageView = (ImageView) view;
            int position = (Integer) imageView.getTag();
            HashMap<String, String> itemName = (HashMap<String, String>) getItem(position);
            String photoUrl = itemName.get("Photo");

            // The loaded bitmap is set by hand before the visibility swap, so the image shows as
            // soon as it becomes visible.
            imageView.setImageBitmap(loadedImage);

            ProgressBar progressBar = progressBars.get(position);

            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

        }
    };


    /**
     * Keeps a cell's child views so that a recycled cell skips findViewById. It is stored as the
     * cell root's tag.
     */
    private class ResidentGridViewHolder {
        ImageView photo;
        ProgressBar progressBar;
        TextView nameText;
        TextView relationText;
    }

}
