/*
 * Binds visitor entries, maps holding photo, gender, name, date, time, note and status, to list
 * rows. A photo is loaded through the image loader with a shared listener. The listener swaps a
 * row's image view and progress bar, finding the bar through the position stored in the image
 * view's tag and the progressBars list filled in getView. The status code decides whether a
 * coloured dot is drawn and whether the note button shows. Tapping the note button opens a dialog
 * with the visitor's name, note and photo. The statusColor and dialog fields are shared by all
 * rows and hold whatever was last written.
 */
package app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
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

public class VisitorAdapter extends SimpleAdapter {
    private Context context;
    private ArrayList<HashMap<String, Object>> items;
    public LayoutInflater inflater = null;
    private ImageLoader imageLoader;
    private AlertDialog dialog;
    /**
     * Indexed by row position; the loading listener reads it with the integer stored in the image
     * view's tag.
     */
    private ArrayList<ProgressBar> progressBars;
    /**
     * Holds the status colour as the decimal text of an ARGB int, which getView parses back before
     * drawing.
     */
    private String statusColor;

    private class VisitorViewHolder {
        ImageView photo;
        ProgressBar progressBar;
        TextView name;
        ImageButton notes;
        TextView visitDate;
        ImageView status;
    }

    public VisitorAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        items = new ArrayList<HashMap<String, Object>>();
        imageLoader = ImageLoader.getInstance();
        statusColor = "#fffffff";
        progressBars = new ArrayList<ProgressBar>();

        this.context = context;
        // Replaces the empty list with a cast of the data passed in; callers must pass an
        // ArrayList of HashMap<String, Object>.
        this.items = (ArrayList<HashMap<String, Object>>) data;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View newView = convertView;
        VisitorViewHolder holder = null;

        try {
            if (convertView == null) {
                newView = inflater.inflate(R.layout.list_single_resident_visitor_item, null);
                holder = new VisitorViewHolder();

                holder.photo = (ImageView) newView.findViewById(R.id.img_photo);
                holder.progressBar = (ProgressBar) newView.findViewById(R.id.pb_photo);
                holder.name = (TextView) newView.findViewById(R.id.tv_visitor_name);
                holder.notes = (ImageButton) newView.findViewById(R.id.img_notes);
                holder.visitDate = (TextView) newView.findViewById(R.id.tv_visit_date);
                holder.status = (ImageView) newView.findViewById(R.id.iv_status);

                newView.setTag(holder);
                // The image view's tag is set only here, when a row is first inflated, so a
                // recycled row keeps the position it was created for and the listener's lookups
                // use that position.
                if (progressBars.size() < items.size()) {
                    holder.photo.setTag(position);
                    progressBars.add(position, holder.progressBar);
                }
            } else {
                holder = (VisitorViewHolder) newView.getTag();

                if (progressBars.size() < items.size()) {
                    // Appends only when the position equals the current size, keeping list indexes
                    // equal to positions.
                    if (progressBars.size() == position) {
                        progressBars.add(position, holder.progressBar);
                    }
                }
            }

            HashMap<String, Object> map = (HashMap<String, Object>) getItem(position);
            final String photo = (String) map.get("visitorPhoto");
            final String gender = (String) map.get("visitorGender");

            // visitorPhoto and visitorGender must be non-null strings. An empty photo uses the
            // placeholder, and any other value, including the text "null", goes to the loader.
            if (!photo.equals("")) {
                imageLoader.displayImage(photo, holder.photo, imageListener);
            } else {
                if (gender.equals("M")) {
                    holder.photo.setImageResource(R.drawable.icn_user_gray );
                } else if (gender.equals("F")) {
                    holder.photo.setImageResource(R.drawable.icn_user_gray );
                } else {
                    holder.photo.setImageResource(R.drawable.icn_user_gray );
                }
            }

            final String name = (String) map.get("visitorName");
            holder.name.setText(name);

            String visitDate = (String) map.get("visitDate");
            String visitTime = (String) map.get("visitTime");

            // Date and time are upper-cased and joined with a comma, for example "mon" and "2:30
            // pm" give "MON, 2:30 PM".
            String datetime = visitDate.toUpperCase() + ", " + visitTime.toUpperCase();
            holder.visitDate.setText(datetime);

            final String personalNote = (String) map.get("PersonalNote");

            // The listener keeps the name, photo, gender and note from this bind, so the dialog
            // shows the data the row had when it was last bound.
            holder.notes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LayoutInflater factory = LayoutInflater.from(context);
                    final View showPersonalNoteView = factory.inflate(R.layout.dialog_show_personal_note, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setView(showPersonalNoteView);
                    // The dialog cannot be cancelled by back or an outside tap; only the OK button
                    // closes it.
                    builder.setCancelable(false);

                    Button buttonOK = (Button) showPersonalNoteView.findViewById(R.id.btn_ok);
                    TextView tvName = (TextView) showPersonalNoteView.findViewById(R.id.tv_name);
                    TextView tvNotes = (TextView) showPersonalNoteView.findViewById(R.id.tv_notes);
                    ImageView imgPhoto = (ImageView) showPersonalNoteView.findViewById(R.id.img_photo);
                    LinearLayout mLayout = (LinearLayout) showPersonalNoteView.findViewById(R.id.layout_root);

                    tvName.setText(name);
                    tvNotes.setText(personalNote);

                    // Unlike the row binding above, the dialog also treats the text "null" as
                    // having no photo.
                    if (photo.equals("") || photo.equals("null")) {
                        if (gender.equals("M")) {
                            imgPhoto.setImageResource(R.drawable.icn_user_gray );
                        } else if (gender.equals("F")) {
                            imgPhoto.setImageResource(R.drawable.icn_user_gray );
                        } else {
                            imgPhoto.setImageResource(R.drawable.icn_user_gray );
                        }
                    } else {
                        VisitorAdapter.this.imageLoader.displayImage(photo, imgPhoto);
                    }

                    // The dialog field is overwritten on each open, and the OK handler dismisses
                    // whatever dialog the field holds when it is clicked.
                    dialog = builder.create();
                    if (dialog.getWindow() != null) {
                        // A transparent window background lets the custom layout's own background
                        // and shape show.
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }
                    dialog.show();

                    buttonOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                }
            });

            String status = (String) map.get("status");
            // A null status throws in the switch. Any code other than O, I, A, P, R or C hides the
            // note button and draws no dot.
            boolean shouldShowPersonalNote = true;
            boolean hasStatusIndicator = false;

            // "O" and "I" keep the note button without a status dot
            switch (status) {
                case "O":
                case "I":
                    break;
                case "A":
                case "P":
                case "R":
                case "C":
                    hasStatusIndicator = true;
                    break;
                default:
                    shouldShowPersonalNote = false;
                    break;
            }

            // Of the four dot statuses, only A keeps the note button. P, R and C hide it, and C
            // uses the same colour as R.
            if (hasStatusIndicator) {
                switch (status) {
                    case "A":
                        // The colour int is stored as decimal text. Opaque colours are negative
                        // ints, for example 0xFF000000 becomes "-16777216", which Integer.parseInt
                        // reads back unchanged.
                        statusColor = String.valueOf(context.getResources().getColor(R.color.status_approve_color));
                        shouldShowPersonalNote = true;
                        break;
                    case "P":
                        statusColor = String.valueOf(context.getResources().getColor(R.color.status_pending_color));
                        shouldShowPersonalNote = false;
                        break;
                    case "R":
                        statusColor = String.valueOf(context.getResources().getColor(R.color.status_reject_color));
                        shouldShowPersonalNote = false;
                        break;
                    case "C":
                        statusColor = String.valueOf(context.getResources().getColor(R.color.status_reject_color));
                        shouldShowPersonalNote = false;
                        break;
                }

                // A 100 by 100 bitmap with a circle of radius 50 centred at (50, 50), so the dot
                // fills the bitmap edge to edge.
                Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);

                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Integer.parseInt(statusColor));

                float radius = 50;
                float x = radius;
                float y = radius;
                canvas.drawCircle(x, y, radius, paint);

                holder.status.setImageBitmap(bitmap);
            }

            // Even when the status allows it, an empty note hides the button; a null note throws
            // here.
            if (shouldShowPersonalNote && !personalNote.equals("")) {
                holder.notes.setVisibility(View.VISIBLE);
            } else {
                holder.notes.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }

        return newView;
    }

    /**
     * A single listener instance serves every row and relies on each image view's tag holding an
     * int position.
     */
    private ImageLoadingListener imageListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
            ImageView mImageView = (ImageView) view;
            // The tag is unboxed to an int, which is then used as an index into progressBars.
            int i = (int) mImageView.getTag();
            ProgressBar pb = progressBars.get(i);
            mImageView.setVisibility(View.GONE);
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            ImageView mImageView = (ImageView) view;
            int i = (int) mImageView.getTag();
            ProgressBar pb = progressBars.get(i);
            mImageView.setVisibility(View.VISIBLE);
            pb.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            ImageView mImageView = (ImageView) view;
            int i = (int) mImageView.getTag();

            try {
                // On failure, the placeholder is set for the entry at the tagged position, and
                // errors from that lookup are logged.
                HashMap<String, Object> map = (HashMap<String, Object>) getItem(i);
                final String gender = (String) map.get("visitorGender");
                if (gender.equals("M")) {
                    mImageView.setImageResource(R.drawable.icn_user_gray );
                } else if (gender.equals("F")) {
                    mImageView.setImageResource(R.drawable.icn_user_gray );
                } else {
                    mImageView.setImageResource(R.drawable.icn_user_gray );
                }
            } catch (Exception e) {
                Log.wtf("Robin", "Error :" + e.getMessage());
            }

            ProgressBar pb = progressBars.get(i);
            mImageView.setVisibility(View.VISIBLE);
            pb.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            ImageView mImageView = (ImageView) view;
            int i = (int) mImageView.getTag();

            HashMap<String, Object> map = (HashMap<String, Object>) getItem(i);
            final String photo = (String) map.get("visitorPhoto");

            // The loaded bitmap is set explicitly, and the image view and its progress bar are
            // swapped back.
            mImageView.setImageBitmap(loadedImage);
            ProgressBar pb = progressBars.get(i);
            mImageView.setVisibility(View.VISIBLE);
            pb.setVisibility(View.GONE);
        }
    };
}
