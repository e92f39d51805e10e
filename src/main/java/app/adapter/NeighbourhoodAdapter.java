/*
 * Binds neighbourhood entries, each a map of string values, to list rows with a logo, a name and a
 * status mark. When CompanyLogo names a .jpg it is loaded through the shared image loader, with a
 * property-type icon shown while loading; otherwise that icon is set directly. The status mark
 * appears only for an active entry that has an owner and a positive unit count. Rows are recycled
 * through a view holder, and any exception during binding is logged and the view is returned as it
 * stands.
 */
package app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixririx.ioicommunity.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NeighbourhoodAdapter extends SimpleAdapter {
    private Context context;
    /**
     * Replaced in the constructor by a cast of the list passed in, so callers must pass an
     * ArrayList of HashMap<String, String> or the constructor throws.
     */
    private ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
    public LayoutInflater inflater=null;
    /**
     * Collects one progress bar per position as rows are created, until it holds as many entries
     * as there are items.
     */
    private ArrayList<ProgressBar> progressBars;

    private class NeighbourhoodViewHolder {
        ImageView photo;
        ProgressBar progressBar;
        TextView name;
        ImageView status;
        /**
         * Each holder keeps a reference to the loader's shared singleton instance.
         */
        ImageLoader imageLoader = ImageLoader.getInstance();
    }

    public NeighbourhoodAdapter(Context context, List<? extends Map<String, ?>> items, int resource, String[] fields, int[] ids) {
        super(context, items, resource, fields, ids);
        ImageLoader.getInstance();
        progressBars = new ArrayList<>();

        this.context = context;
        this.items = (ArrayList<HashMap<String, String>>) items;

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * HIGHRISE maps to the high-rise icon; LANDED and every other value map to the landed icon. A
     * null type throws.
     */
    private int getPropertyIcon(String propertyType) {
        if(propertyType.equals("HIGHRISE")) {
            return R.drawable.icn_neighbourhood_highrise;
        }
        else if(propertyType.equals("LANDED")) {
            return R.drawable.icn_neighbourhood_landed;
        } else {
            return R.drawable.icn_neighbourhood_landed;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View newView = convertView;
        try {
            NeighbourhoodViewHolder holder = null;
            if (convertView == null) {
                newView = inflater.inflate(R.layout.list_single_neighbourhood_item, null);
                holder = new NeighbourhoodViewHolder();

                holder.photo = (ImageView)newView.findViewById(R.id.img_photo);
                holder.progressBar = (ProgressBar)newView.findViewById(R.id.pb_photo);
                holder.name = (TextView)newView.findViewById(R.id.tv_neighbourhood_name);
                holder.status = (ImageView)newView.findViewById(R.id.iv_status);

                newView.setTag(holder);
                // add(position, ...) needs position to be no larger than the current size. A
                // larger position throws, which the outer catch logs, so the rest of that row
                // stays unbound.
                if(progressBars.size() < items.size()) {
                    holder.photo.setTag(position);
                    progressBars.add(position, holder.progressBar);
                }
            } else {
                holder = (NeighbourhoodViewHolder) newView.getTag();

                if(progressBars.size() < items.size()) {
                    // Appends only when the position equals the current size, which keeps each
                    // list index equal to the row position it came from.
                    if(progressBars.size() == position) {
                        progressBars.add(position, holder.progressBar);
                    }
                }
            }

            HashMap<String, String> map = (HashMap<String, String>) getItem(position);
            String companyLogo = map.get("CompanyLogo");
            String propertyType = map.get("PropertyType");

            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            // The property-type icon is set as the loading image the loader shows before the logo
            // arrives.
            builder.showImageOnLoading(getPropertyIcon(propertyType));

            DisplayImageOptions options = builder.build();

            // The check is a case-sensitive substring test, so a logo URL with ".JPG" takes the
            // icon branch.
            if(companyLogo != null && !companyLogo.isEmpty() && companyLogo.contains(".jpg")) {
                holder.photo.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.imageLoader.displayImage(companyLogo, holder.photo, options);
                holder.progressBar.setVisibility(View.GONE);
                holder.photo.setVisibility(View.VISIBLE);
            } else {
                holder.progressBar.setVisibility(View.GONE);
                if (propertyType.equals("HIGHRISE")) {
                    holder.photo.setImageResource(R.drawable.icn_neighbourhood_highrise );
                } else if (propertyType.equals("LANDED")) {
                    holder.photo.setImageResource(R.drawable.icn_neighbourhood_landed );
                } else {
                    holder.photo.setImageResource(R.drawable.icn_neighbourhood_landed );
                }
                holder.photo.setVisibility(View.VISIBLE);
            }

            String companyName = map.get("CompanyName");
            holder.name.setText(companyName);

            String companyStatus = map.get("CompanyStatus");
            String hasOwner = map.get("hasOwner");
            String strTotalUnit = map.get("CompanyTotalUnit");
            int intTotalUnit = 0;

            // The literal text "null" counts as zero units. Any other non-numeric value throws,
            // which the outer catch logs, and the status image is left as it was.
            if(strTotalUnit.equals("null")) {
                intTotalUnit = 0;
            } else {
                intTotalUnit = Integer.parseInt(map.get("CompanyTotalUnit"));
            }

            // For example, status "a", owner "Y" and 3 units show the logo mark, while the same
            // entry with 0 units clears it with resource 0.
            if(companyStatus.equalsIgnoreCase("A") && hasOwner.equalsIgnoreCase("Y") && intTotalUnit > 0) {
                holder.status.setImageResource(R.drawable.ineighbourlogo);
            }
            else {
                holder.status.setImageResource(0);
            }
        } catch (Exception e) {
            Log.e("CustomNeighbourhoodAdapterNew", "Error :" + e.getMessage());
        }
        return newView;
    }
}
