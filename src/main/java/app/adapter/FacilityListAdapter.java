/*
 * Binds facility rows from SimpleAdapter data into the list_single_facility layout, reusing
 * recycled rows through a view holder. Each row shows a photo bitmap or, without one, an icon
 * picked by facility type, then the name, opening hours, a closing-day label and a booking icon
 * driven by the "enablebooking" and "allowToBook" flags. About one second after binding, the photo
 * is shown and its progress bar hidden through a Handler. While rows are created, their progress
 * bars are recorded by position in progressBars, which grows only up to the size of the data list.
 * Any exception while binding is logged and the partly filled row is returned.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixririx.ioicommunity.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FacilityListAdapter extends SimpleAdapter implements Filterable{
	
	private Context context;
	private ArrayList<ProgressBar> progressBars ;

	private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	public LayoutInflater inflater = null;
	
	public FacilityListAdapter(Context cntxt, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(cntxt, data, resource, from, to);
		
		com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		progressBars = new ArrayList<>();
		this.context = cntxt;
		// The cast only works when the caller passes an ArrayList of HashMap, and items then
		// refers to that same list, so its size tracks the adapter's data.
		this.items = (ArrayList<HashMap<String, Object>>) data;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		
	}
	
	private class FacilityViewHolder{
		ProgressBar progressBar;
		ImageView photo;
		ImageView bookingIcon;
		TextView facilityName;
		TextView operationHours;
		TextView closeDay;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		FacilityViewHolder holder;
			try {
				if (view == null) {
					view = inflater.inflate(R.layout.list_single_facility, null);
					
					holder = new FacilityViewHolder();
					
					holder.photo			= (ImageView)view.findViewById(R.id.iv_photo);
					holder.facilityName 	= (TextView)view.findViewById(R.id.tv_facility_name);
					holder.operationHours	= (TextView)view.findViewById(R.id.tv_operation_hours);
					holder.closeDay 		= (TextView)view.findViewById(R.id.tv_close_day);
					holder.progressBar 		= (ProgressBar) view.findViewById(R.id.pb_photo);
					holder.bookingIcon		= (ImageView)view.findViewById(R.id.img_booking);
										
					view.setTag(holder);
					
					// ArrayList.add(index, …) needs position to be no greater than the current
					// size, and the size check stops recording once every data row has a bar.
					if (progressBars.size() < items.size())
					{
						holder.photo.setTag(position);
						progressBars.add(position, holder.progressBar);
					}
				} 
				else {
					holder = (FacilityViewHolder)view.getTag();
					
					// A recycled row only adds its bar when position equals the current size, so
					// bars are appended in position order, e.g. with three recorded, position 3 is
					// added and position 5 is not.
					if (progressBars.size() < items.size() && progressBars.size() == position)
					{
						progressBars.add(position, holder.progressBar);
					}
				}
				
				
				HashMap<String, Object> data = (HashMap<String, Object>) this.getItem(position);
				
				Bitmap facility_bitmap = (Bitmap) data.get("bitmapicon");
				String facility_id = (String) data.get("id");
				String facility_type = (String) data.get("type");
				String facility_name = (String) data.get("name");
				String operation_time = (String) data.get("opentime");
				String operation_end = (String) data.get("closeTime");
				String close_day = (String) data.get("closeday");
				String booking_enabled = (String) data.get("enablebooking");
				String advance_booking = (String) data.get("advancbookingday");
				String close_day_value = (String) data.get("closeday");
				String auto_approval = (String) data.get("autoapproval");
				String hasAllowToBook = (String) data.get("allowToBook");

				/** check image exist **/
				if (facility_bitmap!=null) {
					
					try {
						holder.photo.setImageBitmap(facility_bitmap);
						
					} 
					catch (Exception e) {
						Log.e("CustomFacilityAdapter", "image loader Error :" + e.getMessage());
					}
					
				}
				else {
					
					// The string "null" and an empty type both fall back to the generic facility
					// icon. A type the switch does not list leaves the ImageView showing whatever
					// image it already had.
					if (!facility_type.equals("null") && !facility_type.equals("")) {
						
						switch (facility_type)  {
							case "BADMINTON":
								holder.photo.setImageResource(R.drawable.icn_badminton);
								break;
							case "SQUASH":
								holder.photo.setImageResource(R.drawable.icn_squash);
								break;
							case "TENNIS":
								holder.photo.setImageResource(R.drawable.icn_tennis);
								break;
							case "BASKETBALL":
								holder.photo.setImageResource(R.drawable.icn_basketball);
								break;
							case "SWIMMING_POOL":
								holder.photo.setImageResource(R.drawable.icn_pool);
								break;
							case "SAUNAS":
								holder.photo.setImageResource(R.drawable.icn_sauna);
								break;
							case "GYM":
								holder.photo.setImageResource(R.drawable.icn_gymroom);
								break;
							case "YOGA_ROOM":
								holder.photo.setImageResource(R.drawable.icn_yoga);
								break;
							case "CHILD_PLAYGROUND":
								holder.photo.setImageResource(R.drawable.icn_playground);
								break;
							case "BARBEQUE_PIT":
								holder.photo.setImageResource(R.drawable.icn_bbqpit);
								break;
							case "LAUNDRY_SERVICE":
								holder.photo.setImageResource(R.drawable.icn_laundry);
								break;
							case "OTHER":
								holder.photo.setImageResource(R.drawable.icn_facility_blue);
								break;
						}

					}
					else {
						holder.photo.setImageResource(R.drawable.icn_facility_blue);
					}

					

				}

				// new Handler() binds to the thread calling getView, so the runnable runs on that
				// same thread 1000 ms later. It uses the holder captured now, so if the row is
				// rebound before then, it acts on the row's current views.
				Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
					    @Override
					    public void run() {
					    	holder.photo.setVisibility(View.VISIBLE);
					    	holder.progressBar.setVisibility(View.GONE);
					    }
					}, 1000);
				
					holder.facilityName.setText(facility_name);
					holder.operationHours.setText(operation_time + " - " + operation_end);
					
					/** get close day string */
					String str_close_day = "";
					// Only "-" and the seven three-letter day codes are mapped, and each later
					// check overwrites the earlier ones. Any other code leaves an empty string.
					if (close_day.equals("-")) { str_close_day = this.context.getResources().getString(R.string.txt_none);}
					if (close_day.equals("MON")) { str_close_day = this.context.getResources().getString(R.string.txt_every_monday); }
					if (close_day.equals("TUE")) { str_close_day = this.context.getResources().getString(R.string.txt_every_tuesday); }
					if (close_day.equals("WED")) { str_close_day = this.context.getResources().getString(R.string.txt_every_wednesday); }
					if (close_day.equals("THU")) { str_close_day = this.context.getResources().getString(R.string.txt_every_thursday); }
					if (close_day.equals("FRI")) { str_close_day = this.context.getResources().getString(R.string.txt_every_friday); }
					if (close_day.equals("SAT")) { str_close_day = this.context.getResources().getString(R.string.txt_every_saturday); }
					if (close_day.equals("SUN")) { str_close_day = this.context.getResources().getString(R.string.txt_every_sunday); }
					
					/** set close day string **/
					if (!str_close_day.equalsIgnoreCase(this.context.getResources().getString(R.string.txt_none))) {
						holder.closeDay.setText(this.context.getResources().getString(R.string.txt_close2) + " " + str_close_day);
					}
					else {
						holder.closeDay.setText("");
					}
					
					/** set booking enable */
					if(booking_enabled.equalsIgnoreCase("Y")) {

						// A facility that is bookable but not allowed to this user has its icon
						// removed from the layout.
						if(hasAllowToBook.equalsIgnoreCase("Y")) {
							holder.bookingIcon.setVisibility(View.VISIBLE);
						} else {
							holder.bookingIcon.setVisibility(View.GONE);
						}

					} else if(booking_enabled.equalsIgnoreCase("N")) {
						// INVISIBLE keeps the icon's space. A flag other than Y or N leaves the
						// visibility the recycled row already had.
						holder.bookingIcon.setVisibility(View.INVISIBLE);
					}
					
			} 
			catch (Exception e) {
				Log.e("CustomFacilityAdapter", "Error :" + e.getMessage());
			}
		
		return view;
	}

}
