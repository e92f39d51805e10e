/*
 * Renders a list of resident records, each a map with Photo, Sex, Name, UnitRelationship and
 * Status keys, into rows, using a ViewHolder cached in each row's tag. Photos load asynchronously
 * through the shared ImageLoader. A single listener finds each row's progress bar by reading an
 * integer position from the photo view's tag and indexing progressBars, which getView fills as
 * rows are first created. Any exception while binding a row is logged, and the row is returned as
 * far as it was filled.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.ixririx.ioicommunity.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResidentAdapter extends SimpleAdapter {
	private Context context;
	private ArrayList<HashMap<String, String>> residents = new ArrayList<>();
	public LayoutInflater inflater=null;

	//Asynchronous image loading method
	private ImageLoader imageLoader = ImageLoader.getInstance();

	private ArrayList<ProgressBar> progressBars = new ArrayList<>();

	public ResidentAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
		// The list is kept only for its size, which limits how many progress bars are recorded.
		residents = (ArrayList<HashMap<String, String>>)data;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String displayRelationship = "";

		try {
			ViewHolder holder;

			if (convertView == null) {

				convertView = inflater.inflate(R.layout.list_my_unit_resident_item, null);

				holder = new ViewHolder();

				holder.photo = (ImageView) convertView.findViewById(R.id.img_photo);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_photo);
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
				holder.relationView = (TextView) convertView.findViewById(R.id.tv_relationship);
				holder.statusView = (TextView) convertView.findViewById(R.id.tv_status);

				convertView.setTag(holder);

				// On a new row, the photo view is tagged with the row position, and its bar is
				// stored at that index while there are fewer bars than residents; the image
				// listener later reads this tag to find the matching bar.
				if(progressBars.size()<residents.size()) {
					holder.photo.setTag(position);
					progressBars.add(position,holder.progressBar);
				}
			} else {
				holder = (ViewHolder) convertView.getTag();
				// For a recycled row, a bar is appended only when its index equals the list size,
				// keeping the list contiguous from zero.
				if(progressBars.size()<residents.size())
					if(progressBars.size()==position)
						progressBars.add(position,holder.progressBar);
			}

			HashMap<String, String> resident = (HashMap<String, String>) this.getItem(position);
			String photoUrl = resident.get("Photo");
			String sex = resident.get("Sex");
			String ownerName = resident.get("Name");
			String relationship = resident.get("UnitRelationship");
			String status = resident.get("Status");

			//Load personal photo
			if(!photoUrl.equals("")) {
				imageLoader.displayImage(photoUrl, holder.photo, imageListener);
			}else if(sex.equals("M")){
				holder.photo.setImageResource(R.drawable.icn_user_gray);
			}else if(sex.equals("F")){
				holder.photo.setImageResource(R.drawable.icn_user_gray);
			}else {
				holder.photo.setImageResource(R.drawable.icn_user_gray);
			}

			// Status "P" shows the status label; INVISIBLE keeps its layout space so rows line up
			// either way.
			if(status.equalsIgnoreCase("P")){
				holder.statusView.setVisibility(View.VISIBLE);
			}else {
				holder.statusView.setVisibility(View.INVISIBLE);
			}

			holder.nameView.setText(ownerName);
			// Matches the stored relationship case-insensitively to a localized label; an
			// unmatched value leaves the label empty.
			if(relationship.equalsIgnoreCase("Owner"))
				displayRelationship = context.getResources().getString(R.string.txt_owner);
			else if(relationship.equalsIgnoreCase("Family"))
				displayRelationship = context.getResources().getString(R.string.txt_family);
			else if(relationship.equalsIgnoreCase("Friend"))
				displayRelationship = context.getResources().getString(R.string.txt_friend);
			else if(relationship.equalsIgnoreCase("Tenant"))
				displayRelationship = context.getResources().getString(R.string.txt_tenant);
			else if(relationship.equalsIgnoreCase("Master Tenant"))
				displayRelationship = context.getResources().getString(R.string.txt_master_tenant);
			else if(relationship.equalsIgnoreCase("Tenant's Family"))
				displayRelationship = context.getResources().getString(R.string.txt_tenant_family);
			else if(relationship.equalsIgnoreCase("Tenant's Friend"))
				displayRelationship = context.getResources().getString(R.string.txt_tenant_friend);
			else if(relationship.equalsIgnoreCase("Maid"))
				displayRelationship = context.getResources().getString(R.string.txt_maid);

			holder.relationView.setText(displayRelationship);
		}catch (Exception e){
			Log.d("Sam","Error :"+e.getMessage());
		}

		return convertView;
	}

	/**
	 * Caches view lookups so recycled rows skip repeated findViewById calls.
	 */
	private class ViewHolder{
		ImageView photo;
		ProgressBar progressBar;
		TextView nameView, relationView, statusView;
	}

	/**
	 * Start hides the photo and shows its bar; cancel, failure and completion reverse that, and
	 * completion also sets the loaded bitmap.
	 */
	private ImageLoadingListener imageListener = new ImageLoadingListener() {
		@Override
		public void onLoadingStarted(String s, View view) {
			ImageView imageView = (ImageView)view;
			int position = (int)imageView.getTag();
			ProgressBar progressBar = progressBars.get(position);
			imageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadingCancelled(String s, View view) {
			ImageView imageView = (ImageView)view;
			int position = (int)imageView.getTag();
			ProgressBar progressBar = progressBars.get(position);
			imageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onLoadingFailed(String s, View view, FailReason failReason) {
			ImageView imageView = (ImageView)view;
			int position = (int)imageView.getTag();
			ProgressBar progressBar = progressBars.get(position);
			imageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onLoadingComplete(String s, View view, Bitmap bitmap) {
			ImageView imageView = (ImageView)view;
			int position = (int)imageView.getTag();
			HashMap<String, String> resident = (HashMap<String, String>) getItem(position);
			String photoUrl = resident.get("Photo");
			imageView.setImageBitmap(bitmap);
			ProgressBar progressBar = progressBars.get(position);
			imageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}
	};
}
