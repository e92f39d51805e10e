/*
 * Binds visitor-history rows from string-keyed maps: photo, name, check-in and check-out times, a
 * status badge, and a button that opens the visitor's personal note in a dialog. Photos load
 * through the Universal Image Loader. Its listener finds the row's progress bar through the
 * ImageView's tag, a row position used as an index into progressBars, so getView tags the photo
 * and records the bar before it starts the load. The row's status code picks which of the
 * check-in, check-out, expired, declined and cancelled layouts are shown, and for some codes it
 * draws a colored circle into the status icon. statusColor and dialog are fields shared by all
 * rows.
 */
package app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class MapListAdapter extends SimpleAdapter {
	private Context context;
	private AlertDialog dialog;

	/**
	 * This is the same list object the superclass binds from, cast in the constructor. Its size
	 * caps how many progress bars are recorded.
	 */
	private ArrayList<HashMap<String, Object>> visitors = new ArrayList<HashMap<String, Object>>();
	public LayoutInflater inflater = null;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	// One progress bar per row position, swapped with the photo while it loads
	private ArrayList<ProgressBar> progressBars = new ArrayList<>();
	/**
	 * Holds a color as the decimal string of the int from getColor. The status branch writes it
	 * and Integer.parseInt reads it back when the badge is drawn. Because it is a field, its value
	 * carries over from one row to the next.
	 */
	private String statusColor = "#fffffff";


	@SuppressWarnings("unchecked")
	public MapListAdapter(Context context,
						  List<? extends Map<String, ?>> data, int resource, String[] from,
						  int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
		// Callers must pass an ArrayList of HashMap, or this cast throws ClassCastException.
		visitors =  (ArrayList<HashMap<String, Object>>) data;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		View view =v;
		try {
			HistoryHolder history;
			if (view == null) {
				view = inflater.inflate(R.layout.list_single_resident_visitor_item_history, null);

				history = new HistoryHolder();
				history.photo = (ImageView) view
						.findViewById(R.id.img_photo);
				history.progress = (ProgressBar) view
						.findViewById(R.id.pb_photo);

				history.name = (TextView) view
						.findViewById(R.id.tv_visitor_name);
				history.notes = (ImageButton) view
						.findViewById(R.id.img_notes);
				history.date = (TextView) view
						.findViewById(R.id.tv_visit_date);

				history.status = (ImageView) view.findViewById(R.id.iv_status);
				history.checkOut = (TextView) view.findViewById(R.id.tv_check_out);

				history.checkInLayout = (LinearLayout) view.findViewById(R.id.linear_check_in_history);
				history.checkOutLayout = (LinearLayout) view.findViewById(R.id.linear_check_out_history);
				history.expiredLayout = (LinearLayout) view.findViewById(R.id.linear_expired);
				history.declinedLayout = (LinearLayout) view.findViewById(R.id.linear_declined);
				history.cancelledLayout = (LinearLayout) view.findViewById(R.id.linear_cancelled);


				// A new row gets its holder tag, its position tag on the photo and its bar stored
				// at that position only while fewer bars are recorded than there are visitors.
				// add(position, ...) needs position to be no greater than the current size.
				if(progressBars.size() < visitors.size()) {
					view.setTag(history);
					history.photo.setTag(position);
					progressBars.add(position, history.progress);
				}
			} else {
				history = (HistoryHolder) view.getTag();
				// A recycled row adds its bar only when the list has grown to exactly this
				// position, which keeps each list index equal to its row position.
				if(progressBars.size() < visitors.size()) {
					if(progressBars.size() == position) {
						progressBars.add(position, history.progress);
					}
				}
			}


			HashMap<String, Object> data = (HashMap<String, Object>) getItem(position);

			String url = (String) data.get("visitorPhoto");
			String gender = (String) data.get("visitorGender");

			// A non-empty URL goes to the image loader with imageListener. Otherwise every gender
			// value shows the same gray placeholder. url and gender must be non-null, or the
			// exception is caught below and the row is left partly bound.
			if (!url.equals("")) {
				imageLoader.displayImage(url, history.photo, imageListener);
			} else {

				if (gender.equals("M")) {
					history.photo
							.setImageResource(R.drawable.icn_user_gray);
				} else if (gender.equals("F")) {
					history.photo
							.setImageResource(R.drawable.icn_user_gray);
				} else {
					history.photo
							.setImageResource(R.drawable.icn_user_gray);
				}
			}

			final String visitorName = (String) data.get("visitorName");
			String visitDate = (String) data.get("visitDate");
			String visitTime = (String) data.get("visitTime");
			String checkIn = (String) data.get("checkIn");
			String checkOut = (String) data.get("checkOut");

			history.name.setText(visitorName);
			// An empty or null check-in time shows a dash.
			if(!TextUtils.isEmpty(checkIn)) {
				history.date.setText(checkIn);
			}
			else {
				history.date.setText("-");
			}


			if(!TextUtils.isEmpty(checkOut)) {
				history.checkOut.setText(checkOut);
			} else {
				history.checkOut.setText("-");
			}


			final String notes = (String) data.get("PersonalNote");

			// A new listener is set on each bind, so the note button opens the dialog for this
			// row's current name, note and photo.
			history.notes.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final View promptView = LayoutInflater.from(context).inflate(R.layout.dialog_show_personal_note, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setView(promptView);
					// The dialog is not cancelable, so only the OK button below dismisses it.
					builder.setCancelable(false);
					Button ok = (Button) promptView.findViewById(R.id.btn_ok);
					TextView name = (TextView) promptView.findViewById(R.id.tv_name);
					TextView note = (TextView) promptView.findViewById(R.id.tv_notes);
					
					ImageView imgPhoto = (ImageView)promptView.findViewById(R.id.img_photo);
					LinearLayout layout_root = (LinearLayout)promptView.findViewById(R.id.layout_root);




					name.setText(visitorName);
					note.setText(notes);

					// Unlike the row, the dialog also treats the literal text "null" as no photo.
					// It loads without a listener, so no progress bar is involved.
					if(!url.equals("")&&!url.equals("null")){
						imageLoader.displayImage(url, imgPhoto);

					}
					else{
						if (gender.equals("M"))
							imgPhoto.setImageResource(R.drawable.icn_user_gray);
						else if (gender.equals("F"))
							imgPhoto.setImageResource(R.drawable.icn_user_gray);
						else
							imgPhoto.setImageResource(R.drawable.icn_user_gray);
					}


					// The dialog is kept in a field so the OK listener can dismiss it; a later
					// note tap replaces it.
					dialog = builder.create();
					// A transparent window background lets the inflated layout's own background
					// show through.
					if (dialog.getWindow() != null) {
						dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					}
					dialog.show();

					ok.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							dialog.dismiss();

						}

					});
				}

			});
			String status = (String) data.get("status");

			boolean isNotePresent = false;
			// A null status throws here and is caught below. Codes that are not listed change no
			// layout, so a recycled row keeps its old visibility.
			switch (status) {
				case "O":
					history.checkInLayout.setVisibility(View.VISIBLE);
					history.checkOutLayout.setVisibility(View.VISIBLE);
					history.expiredLayout.setVisibility(View.GONE);
					history.declinedLayout.setVisibility(View.GONE);
					history.cancelledLayout.setVisibility(View.GONE);

					break;
				case "I":

					history.checkInLayout.setVisibility(View.VISIBLE);
					history.checkOutLayout.setVisibility(View.VISIBLE);
					history.expiredLayout.setVisibility(View.GONE);
					history.declinedLayout.setVisibility(View.GONE);
					history.cancelledLayout.setVisibility(View.GONE);
					isNotePresent = true;
					break;

				case "A":
				case "P":
				case "R":
				case "C":
				case "T":

					switch (status) {
						case "A":
							isNotePresent = true;
							statusColor = String.valueOf(context.getResources().getColor(R.color.status_approve_color));

							history.checkInLayout.setVisibility(View.VISIBLE);
							history.checkOutLayout.setVisibility(View.VISIBLE);
							history.expiredLayout.setVisibility(View.GONE);
							history.declinedLayout.setVisibility(View.GONE);
							history.cancelledLayout.setVisibility(View.GONE);

							break;

						case "R":
							isNotePresent = false;
							statusColor = String.valueOf(context.getResources().getColor(R.color.status_reject_color));
							history.checkInLayout.setVisibility(View.GONE);
							history.checkOutLayout.setVisibility(View.GONE);
							history.expiredLayout.setVisibility(View.GONE);
							history.declinedLayout.setVisibility(View.VISIBLE);
							history.cancelledLayout.setVisibility(View.GONE);

							break;



						case "P":
							isNotePresent = false;
							statusColor = String.valueOf(context.getResources().getColor(R.color.status_pending_color));
							history.checkInLayout.setVisibility(View.VISIBLE);
							history.checkOutLayout.setVisibility(View.VISIBLE);
							history.expiredLayout.setVisibility(View.GONE);
							history.declinedLayout.setVisibility(View.GONE);
							history.cancelledLayout.setVisibility(View.GONE);

							break;

						case "C":

							history.checkInLayout.setVisibility(View.GONE);
							history.checkOutLayout.setVisibility(View.GONE);
							history.expiredLayout.setVisibility(View.GONE);
							history.declinedLayout.setVisibility(View.GONE);
							history.cancelledLayout.setVisibility(View.VISIBLE);

							break;

						case "T":
							isNotePresent = false;
							history.checkInLayout.setVisibility(View.GONE);
							history.checkOutLayout.setVisibility(View.GONE);
							history.expiredLayout.setVisibility(View.VISIBLE);
							history.declinedLayout.setVisibility(View.GONE);
							history.cancelledLayout.setVisibility(View.GONE);
							break;

					}

					// Draws a filled, anti-aliased circle of radius 50 centered at (50, 50), which
					// fills the 100x100 bitmap used as the status badge. For an opaque green
					// 0xFF00FF00 the stored string is "-16711936", and parseInt returns that same
					// int.
					Bitmap bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bmp);

					final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					paint.setColor(Integer.parseInt(statusColor));

					canvas.drawCircle(100 / 2, 100 / 2, 100 / 2, paint);

					history.status.setImageBitmap(bmp);

					break;
				
			}

			if(isNotePresent && !notes.equals("")) {
				history.notes.setVisibility(View.VISIBLE);
			} else {
				history.notes.setVisibility(View.GONE);
			}


		} catch (Exception e) {

		}

		// Any exception during binding is caught above and ignored, so this returns the row with
		// whatever was set before the failure.
		return view;
	}
	/**
	 * Caches a row's child views so a recycled row skips findViewById.
	 */
	private class HistoryHolder {

		ImageView photo;
		ProgressBar progress;
		TextView name;
		TextView date;
		TextView checkOut;
		ImageButton notes;
		ImageView status;

		LinearLayout checkInLayout;
		LinearLayout checkOutLayout;
		LinearLayout expiredLayout;
		LinearLayout declinedLayout;
		LinearLayout cancelledLayout;

	}

	/**
	 * Each callback reads the position tag set in getView and uses it to look up the row's bar in
	 * progressBars. The photo is hidden while loading and shown again when the load ends.
	 */
	private ImageLoadingListener imageListener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String uri, View v) {
			ImageView img = (ImageView) v;
			int pos = (int) img.getTag();
			ProgressBar pb = progressBars.get(pos);
			img.setVisibility(View.GONE);
			pb.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadingCancelled(String uri, View v) {
			ImageView img = (ImageView) v;
			int pos = (int) img.getTag();
			ProgressBar pb = progressBars.get(pos);
			img.setVisibility(View.VISIBLE);
			pb.setVisibility(View.GONE);
		}

		@Override
		public void onLoadingFailed(String uri, View v, FailReason r) {
			ImageView img = (ImageView) v;
			int pos = (int) img.getTag();

			// On failure the gray placeholder is shown. Errors while reading the row's gender are
			// logged, and the bar is still hidden afterwards.
			try {
				HashMap<String, ?> data = (HashMap<String, ?>) getItem(pos);
				String gender = (String) data.get("visitorGender");

				if (gender.equals("M")) {
					img.setImageResource(R.drawable.icn_user_gray);
				} else if (gender.equals("F")) {
					img.setImageResource(R.drawable.icn_user_gray);
				} else {
					img.setImageResource(R.drawable.icn_user_gray);
				}

			} catch (Exception e) {
				Log.wtf("Robin", "Error :" + e.getMessage());
			}

			ProgressBar pb = progressBars.get(pos);
			img.setVisibility(View.VISIBLE);
			pb.setVisibility(View.GONE);

		}

		@Override
		public void onLoadingComplete(String uri, View v, Bitmap b) {
			ImageView img = (ImageView) v;
			int pos = (int) img.getTag();
			HashMap<String, ?> data = (HashMap<String, ?>) getItem(pos);
			String imgUrl = (String) data.get("visitorPhoto");

			// The loaded bitmap is set directly, and the photo is shown again in place of its
			// progress bar.
			img.setImageBitmap(b);

			ProgressBar pb = progressBars.get(pos);

			img.setVisibility(View.VISIBLE);
			pb.setVisibility(View.GONE);
		}

	};

}
