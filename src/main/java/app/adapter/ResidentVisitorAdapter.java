/*
 * Binds visitor-record maps to list rows showing a resident photo, name, visit date and time, a
 * coloured status dot and a QR code button. getView reuses rows through a view holder and loads
 * the photo with the shared ImageLoader. For rows whose status is A or I, whose regFormType is
 * PRE-REG and whose visitorType is NEIGHBOUR or VISITOR, the button is shown; it encodes the row's
 * qrCode with QrCodeEncoder and displays the result in a dialog. The shared imageListener toggles
 * each row between photo and progress bar. It finds the bar through the position tag on the photo
 * in progressBars and sets a gray icon when a load fails.
 */
package app.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixririx.ioicommunity.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import app.qrcode.QrCodeEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResidentVisitorAdapter extends SimpleAdapter {

    /**
     * The data list cast to its concrete type, so data must be an ArrayList or the constructor
     * throws. Only its size is read, to cap progressBars.
     */
    private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    public LayoutInflater inflater = null;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Progress bars indexed by row position. The image callbacks find a row's bar here from the
     * ImageView's Integer tag.
     */
    private ArrayList<ProgressBar> progressBars = new ArrayList<ProgressBar>();

    private Context context;
    /**
     * Carries a colour int as decimal text from the colour switch to Integer.parseInt. It is
     * written only for statuses A, P, R and C.
     */
    private String statusColor = "#fffffff";


    public ResidentVisitorAdapter(Context context, List<? extends Map<String, ?>> data,
                                  int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        this.items = (ArrayList<HashMap<String, Object>>) data;

        this.inflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
         View vi = convertView;

        try {

            ResidentVisitorViewHolder holder;
            if (convertView != null) {
                holder = (ResidentVisitorViewHolder) vi.getTag();
                // A recycled row appends its bar only when position equals the current list size,
                // which keeps indexes equal to positions.
                if (progressBars.size() < items.size()) {
                    if (progressBars.size() == position)
                        progressBars.add(position, holder.progressBar);
                }

            } else {
                vi = inflater.inflate(R.layout.list_single_resident_visitor_item,
                        null);
                holder = new ResidentVisitorViewHolder();
                holder.photo = (ImageView) vi.findViewById(R.id.img_photo);
                holder.progressBar = (ProgressBar) vi.findViewById(R.id.pb_photo);
                holder.nameText = (TextView) vi.findViewById(R.id.tv_visitor_name);
                holder.dateText = (TextView) vi.findViewById(R.id.tv_visit_date);
                holder.notesButton = (ImageButton) vi.findViewById(R.id.img_notes);
                holder.statusImage = (ImageView) vi.findViewById(R.id.iv_status);

                vi.setTag(holder);


                // New rows tag the photo with their position and store their bar at that index
                // until there is one bar per item.
                if (progressBars.size() < items.size()) {
                    holder.photo.setTag(position);
                    progressBars.add(position, holder.progressBar);
                }

            }

            HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
            String photo = (String) item.get("residentPhoto");

            String gender = (String) item.get("residentGender");
            final String qrCode = (String) item.get("qrCode");
            // Only an empty string skips loading. A null photo makes equals throw, and the empty
            // catch leaves the row partly bound.
            if (!(photo.equals(""))) {
                imageLoader.displayImage(photo, holder.photo, imageListener);
            } else {
                // Every gender branch sets the same gray user icon.
                if (gender.equals("M")) {
                    holder.photo.setImageResource(R.drawable.icn_user_gray);
                } else if (gender.equals("F")) {
                    holder.photo.setImageResource(R.drawable.icn_user_gray);
                } else {
                    holder.photo.setImageResource(R.drawable.icn_user_gray);
                }
            }

            String name = (String) item.get("residentName");
            holder.nameText.setText(name);

            String date = (String) item.get("visitDate");
            String time = (String) item.get("visitTime");
            // Date and time are upper-cased and joined with a comma and a space, so "mon" and
            // "9:00 am" give "MON, 9:00 AM".
            String dateTime = date.toUpperCase() + ", " + time.toUpperCase();
            holder.dateText.setText(dateTime);

            // The listener captures this row's qrCode. Rebinding a reused row replaces the
            // listener, so a click always encodes the value the row shows now.
            holder.notesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Encodes the qrCode text in QR_CODE format. If encode throws WriterException,
                    // bitmap stays null and the dialog opens with no image.
                    QrCodeEncoder qrCodeEncoder = new QrCodeEncoder(qrCode, null, "TEXT_TYPE", com.google.zxing.BarcodeFormat.QR_CODE.toString(), 500);
                    Bitmap bitmap = null;

                    try {
                        bitmap = qrCodeEncoder.encode();
                    } catch (com.google.zxing.WriterException e) {
                        e.printStackTrace();
                    }

                    // A translucent dialog with no title that closes on back, on a touch outside
                    // it, or through its close button.
                    final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setContentView(R.layout.dialog_image_preview);

                    Button btnIvClose = (Button) dialog.findViewById(R.id.btnIvClose);
                    ImageView previewImage = dialog.findViewById(R.id.iv_preview_image);
                    previewImage.setImageBitmap(bitmap);

                    btnIvClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();

                }
            });

            String status = (String) item.get("status");
            String regFrom = (String) item.get("regFormType");
            String visitorType = (String) item.get("visitorType");

            // Only A, P, R and C (ids 2 to 5) get a coloured status dot
            int statusId = -1;
            // A null status makes this switch throw, which the empty catch swallows. Letters other
            // than the six listed leave statusId at -1.
            switch (status) {
                case "O": {
                    statusId = 0;
                    break;
                }
                case "I": {
                    statusId = 1;
                    break;
                }
                case "A": {
                    statusId = 2;
                    break;
                }
                case "P": {
                    statusId = 3;
                    break;
                }
                case "R": {
                    statusId = 4;
                    break;
                }
                case "C": {
                    statusId = 5;
                    break;
                }
            }


            if (statusId == 2 || statusId == 3 ||
                    statusId == 4 || statusId == 5) {

                switch (status) {
                    case "A": {
                        // getColor returns an ARGB int that is kept as decimal text and parsed
                        // back below. An opaque colour has the top bit set, so it round-trips as a
                        // negative number, for example 0xFF000000 as -16777216, which parseInt
                        // accepts. R and C share the reject colour.
                        statusColor = String.valueOf(context.getResources().getColor(R.color.status_approve_color));
                        break;
                    }
                    case "P": {
                        statusColor = String.valueOf(context.getResources().getColor(R.color.status_pending_color));
                        break;
                    }
                    case "R": {
                        statusColor = String.valueOf(context.getResources().getColor(R.color.status_reject_color));
                        break;
                    }
                    case "C": {
                        statusColor = String.valueOf(context.getResources().getColor(R.color.status_reject_color));
                        break;
                    }
                }

                // Draws a filled, anti-aliased circle of radius 50 centred at (50, 50), so the dot
                // touches all four edges of the 100 by 100 bitmap.
                Bitmap bm = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bm);
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(Integer.parseInt(statusColor));
                c.drawCircle(50, 50, 50, p);

                holder.statusImage.setImageBitmap(bm);
            }

            // The QR icon is set on every bind. With status A or I, a NEIGHBOUR or VISITOR type
            // makes the button VISIBLE for PRE-REG and GONE for INVITE or WALK-IN, and other
            // combinations leave visibility unchanged. Any other status makes it GONE.
            holder.notesButton.setBackgroundResource(R.drawable.icn_qrcode_blue2);
            if (status.equals("A") || status.equals("I")) {
                if (regFrom.equals("PRE-REG")) {
                    if (visitorType.equals("NEIGHBOUR")) {
                        holder.notesButton.setVisibility(View.VISIBLE);
                    } else if (visitorType.equals("VISITOR")) {
                        holder.notesButton.setVisibility(View.VISIBLE);
                    }
                } else if (regFrom.equals("INVITE") || regFrom.equals("WALK-IN")) {
                    if (visitorType.equals("NEIGHBOUR")) {
                        holder.notesButton.setVisibility(View.GONE);
                    } else if (visitorType.equals("VISITOR")) {
                        holder.notesButton.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.notesButton.setVisibility(View.GONE);
            }

        } catch (final Exception e) {
        }
        // Exceptions from any step above are dropped without a log, and the row is returned as far
        // as it was bound.
        return vi;
    }

    /**
     * All rows share this listener. Every callback maps the photo's position tag to the row's bar.
     * Started hides the photo and shows the bar; the other three show the photo and hide the bar.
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

            // On failure the placeholder is chosen from the row's gender. A missing item or gender
            // is only logged, and the bar is still hidden after it.
            try {
                HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
                String gender = (String) item.get("residentGender");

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
            ProgressBar progressBar = progressBars.get(position);

            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            ImageView imageView = (ImageView) view;
            int position = (Integer) imageView.getTag();
            HashMap<String, Object> itemName = (HashMap<String, Object>) getItem(position);
            String photoUrl = (String) itemName.get("residentPhoto");

            // The loaded bitmap is set before the photo becomes visible again.
            imageView.setImageBitmap(loadedImage);
            ProgressBar progressBar = progressBars.get(position);

            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    };


    /**
     * Holds a row's child views, including the QR button and status dot, stored as the row's tag
     * for reuse.
     */
    private class ResidentVisitorViewHolder {
        ImageView photo;
        ProgressBar progressBar;
        TextView nameText;
        TextView dateText;
        ImageButton notesButton;
        ImageView statusImage;
    }
}
