/*
 * Binds each visitor-history map into one list row. getView inflates a row or reuses one, keeps
 * its views in a ViewHolder, and fills in the name and the check-in and check-out text. It then
 * picks a status layout and a coloured circle from the "status" value, and wires a button that
 * shows the row's qrCode as a QR image in a dialog. Photos load through the shared ImageLoader
 * singleton, and imageListener swaps each photo with its spinner by reading the photo's Integer
 * tag as an index into progressBars. The statusColor field is shared by all rows.
 */
package app.profile;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import app.qrcode.QrCodeEncoder;

import com.ixririx.ioicommunity.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Row maps are read as String values under residentPhoto, residentGender, residentName, qrCode,
 * checkIn, checkOut, visitType, regFormType and status. getView calls methods on several of them,
 * so a missing or null key can end binding for that row early.
 */
public class ResidentVisitorAdapter extends SimpleAdapter {
    /**
     * The same list object the superclass adapts; its size caps how many spinners progressBars
     * collects.
     */
    private ArrayList<HashMap<String, Object>> historyItems = new ArrayList<>();
    public LayoutInflater inflater = null;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Spinners indexed by row position, which imageListener reads back through the photo's tag.
     */
    private ArrayList<ProgressBar> progressBars = new ArrayList<>();
    /**
     * Holds a colour int written as a decimal string. Rows with status A, P or R overwrite it,
     * while C and T rows draw with whatever value it last held.
     */
    private String statusColor = "#fffffff";

    private Context context;

    /**
     * Caches one row's looked-up views on the row's tag, so a recycled row skips findViewById.
     */
    private class ViewHolder {
        ProgressBar photoProgress;
        ImageView photo, statusIcon;
        TextView nameText, dateText, checkOutText;
        ImageButton qrButton;
        LinearLayout checkInHistory, checkOutHistory;
        LinearLayout expiredLayout, declinedLayout, cancelledLayout;
    }

    public ResidentVisitorAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        // The cast needs the caller to pass an ArrayList or a subclass of it; any other List type
        // throws ClassCastException here.
        this.historyItems = (ArrayList)data;
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Never throws from binding: every exception is caught at the end, and the row view is
     * returned as far as it got bound.
     */
    public View getView(final int position, View convertView, final ViewGroup parent){
        View vi=convertView;

        ViewHolder pViewHolder = null;

        try {
            if(convertView == null){
                vi = inflater.inflate(R.layout.list_single_resident_visitor_item_history, null);

                pViewHolder = new ViewHolder();
                pViewHolder.photo = (ImageView) vi.findViewById(R.id.img_photo);
                pViewHolder.photoProgress = (ProgressBar) vi.findViewById(R.id.pb_photo);
                pViewHolder.nameText = (TextView) vi.findViewById(R.id.tv_visitor_name);
                pViewHolder.dateText = (TextView) vi.findViewById(R.id.tv_visit_date);
                pViewHolder.qrButton = (ImageButton) vi.findViewById(R.id.img_notes);
                pViewHolder.statusIcon = (ImageView) vi.findViewById(R.id.iv_status);
                pViewHolder.checkOutText = (TextView) vi.findViewById(R.id.tv_check_out);
                pViewHolder.checkInHistory = vi.findViewById(R.id.linear_check_in_history);
                pViewHolder.checkOutHistory = vi.findViewById(R.id.linear_check_out_history);

                pViewHolder.expiredLayout = vi.findViewById(R.id.linear_expired);
                pViewHolder.declinedLayout = vi.findViewById(R.id.linear_declined);
                pViewHolder.cancelledLayout = vi.findViewById(R.id.linear_cancelled);

                vi.setTag(pViewHolder);

                // A fresh row stores its position on the photo and inserts its spinner at that
                // index. add(position, ...) throws if position is larger than the list size, for
                // example position 5 with 3 bars, and the outer catch absorbs that.
                if (progressBars.size() < historyItems.size()) {
                    pViewHolder.photo.setTag(position);
                    progressBars.add(position, pViewHolder.photoProgress);
                }
            }else {
                vi = convertView;
                pViewHolder = (ViewHolder)vi.getTag();

                // A recycled row only appends, and only when the list holds exactly position
                // entries, so bars stay in position order: with 4 bars, position 4 is added but
                // position 7 is not. The photo's tag keeps the value set when the row was first
                // built.
                if (progressBars.size() < historyItems.size() && progressBars.size() == position) {
                    progressBars.add(position, pViewHolder.photoProgress);
                }
            }

            HashMap<String, Object> item = (HashMap<String, Object>) this.getItem(position);
            final String image = (String) item.get("residentPhoto");
            String gender = (String) item.get("residentGender");
            final String qrCode = (String) item.get("qrCode");
            final String visitDate = (String) item.get("visitDate");
            final String visitTime = (String) item.get("visitTime");
            String checkInDate = (String) item.get("checkIn");
            String checkOutDate = (String) item.get("checkOut");
            final String visitType = (String) item.get("visitType");
            String regFormType = (String) item.get("regFormType");

            // A null photo throws here and the outer catch ends binding, while an empty string
            // falls back to a placeholder. Every gender branch sets the same gray icon.
            if (!image.equals("")) {
                imageLoader.displayImage(image, pViewHolder.photo, this.imageListener);
            } else {
                if (gender.equals("M")) {
                    pViewHolder.photo.setImageResource(R.drawable.icn_user_gray);
                } else if (gender.equals("F")) {
                    pViewHolder.photo.setImageResource(R.drawable.icn_user_gray);
                } else {
                    pViewHolder.photo.setImageResource(R.drawable.icn_user_gray);
                }
            }

            String fullName = (String) item.get("residentName");
            pViewHolder.nameText.setText(fullName);

            // TextUtils.isEmpty covers both null and empty, so a missing date shows a dash instead
            // of throwing.
            if (!TextUtils.isEmpty(checkInDate)) {
                pViewHolder.dateText.setText(checkInDate);
            } else {
                pViewHolder.dateText.setText("-");
            }

            if (!TextUtils.isEmpty(checkOutDate)) {
                pViewHolder.checkOutText.setText(checkOutDate);
            } else {
                pViewHolder.checkOutText.setText("-");
            }

            // The listener captures this row's qrCode, so a recycled button is wired again on
            // every bind.
            pViewHolder.qrButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bitmap bitmap = null;

                    // Encodes the code as a 500-pixel QR bitmap. If encoding throws
                    // WriterException, the stack trace is printed and the dialog still opens with
                    // a null bitmap.
                    QrCodeEncoder qrCodeEncoder = new QrCodeEncoder(qrCode, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 500);
                    try {
                        bitmap = qrCodeEncoder.encodeAsBitmap();
                    } catch (WriterException e) {
                        e.printStackTrace();
                    }

                    final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // The dialog closes on back, on a touch outside it, or through the close
                    // button wired below.
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setContentView(R.layout.dialog_image_preview);
                    Button ivClose = (Button) dialog.findViewById(R.id.btnIvClose);

                    final ImageView qrCodeImageView = (ImageView) dialog.findViewById(R.id.iv_preview_image);
                    qrCodeImageView.setImageBitmap(bitmap);

                    ivClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            });

            String treeviewItemStatus = (String) item.get("status");
            // Picks which detail layouts show: O, I, A and P show check-in and check-out history,
            // R shows declined, C cancelled and T expired. Any other value changes nothing, so a
            // recycled row keeps its last layout, and a null status throws and is caught at the
            // end.
            switch (treeviewItemStatus) {
                case "O":
                    pViewHolder.checkInHistory.setVisibility(View.VISIBLE);
                    pViewHolder.checkOutHistory.setVisibility(View.VISIBLE);
                    pViewHolder.expiredLayout.setVisibility(View.GONE);
                    pViewHolder.declinedLayout.setVisibility(View.GONE);
                    pViewHolder.cancelledLayout.setVisibility(View.GONE);
                    break;
                case "I":
                    pViewHolder.checkInHistory.setVisibility(View.VISIBLE);
                    pViewHolder.checkOutHistory.setVisibility(View.VISIBLE);
                    pViewHolder.expiredLayout.setVisibility(View.GONE);
                    pViewHolder.declinedLayout.setVisibility(View.GONE);
                    pViewHolder.cancelledLayout.setVisibility(View.GONE);
                    break;
                case "A":
                case "P":
                case "R":
                case "C":
                case "T":
                    // The inner switch repeats the outer labels, so the five icon-drawing statuses
                    // share the circle-drawing code after it.
                    switch (treeviewItemStatus) {
                        case "A":
                            // getColor returns an ARGB int that is stored in decimal. For example,
                            // 0xFF4CAF50 is stored as -11751600, and parseInt below recovers the
                            // same int.
                            statusColor = String.valueOf(context.getResources().getColor(R.color.status_approve_color));
                            pViewHolder.checkInHistory.setVisibility(View.VISIBLE);
                            pViewHolder.checkOutHistory.setVisibility(View.VISIBLE);
                            pViewHolder.expiredLayout.setVisibility(View.GONE);
                            pViewHolder.declinedLayout.setVisibility(View.GONE);
                            pViewHolder.cancelledLayout.setVisibility(View.GONE);
                            break;
                        case "P":
                            statusColor = String.valueOf(context.getResources().getColor(R.color.status_pending_color));
                            pViewHolder.checkInHistory.setVisibility(View.VISIBLE);
                            pViewHolder.checkOutHistory.setVisibility(View.VISIBLE);
                            pViewHolder.expiredLayout.setVisibility(View.GONE);
                            pViewHolder.declinedLayout.setVisibility(View.GONE);
                            pViewHolder.cancelledLayout.setVisibility(View.GONE);
                            break;
                        case "R":
                            statusColor = String.valueOf(context.getResources().getColor(R.color.status_reject_color));
                            pViewHolder.checkInHistory.setVisibility(View.GONE);
                            pViewHolder.checkOutHistory.setVisibility(View.GONE);
                            pViewHolder.expiredLayout.setVisibility(View.GONE);
                            pViewHolder.declinedLayout.setVisibility(View.VISIBLE);
                            pViewHolder.cancelledLayout.setVisibility(View.GONE);
                            break;
                        case "C":
                            pViewHolder.checkInHistory.setVisibility(View.GONE);
                            pViewHolder.checkOutHistory.setVisibility(View.GONE);
                            pViewHolder.expiredLayout.setVisibility(View.GONE);
                            pViewHolder.declinedLayout.setVisibility(View.GONE);
                            pViewHolder.cancelledLayout.setVisibility(View.VISIBLE);
                            break;
                        case "T":
                            pViewHolder.checkInHistory.setVisibility(View.GONE);
                            pViewHolder.checkOutHistory.setVisibility(View.GONE);
                            pViewHolder.expiredLayout.setVisibility(View.VISIBLE);
                            pViewHolder.declinedLayout.setVisibility(View.GONE);
                            pViewHolder.cancelledLayout.setVisibility(View.GONE);
                            break;
                    }
                    Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);

                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(Integer.parseInt(statusColor));

                    canvas.drawCircle(50, 50, 50, paint);
                    pViewHolder.statusIcon.setImageBitmap(bitmap);
                    break;
            }

            pViewHolder.qrButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icn_qrcode_black));
            // The QR button shows only for status O with visit type MULTIPLE and form type PRE-REG
            // or WALK-IN, compared ignoring case. A null visitType or regFormType on an O row
            // throws here and leaves the button's visibility as it was.
            if ((treeviewItemStatus.equalsIgnoreCase("O")) && visitType.equalsIgnoreCase("MULTIPLE")
                    && (regFormType.equalsIgnoreCase("PRE-REG") || regFormType.equalsIgnoreCase("WALK-IN"))) {
                pViewHolder.qrButton.setVisibility(View.VISIBLE);
            } else {
                pViewHolder.qrButton.setVisibility(View.GONE);
            }

        } catch (NullPointerException e) {
        } catch (Exception e) {
        }
        return vi;
    }

    // this listener will handle your progress bar and also display the downloaded image
    private ImageLoadingListener imageListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
            ImageView imageView = (ImageView) view;
            // The cast unboxes an Integer tag, so a photo with no tag throws NullPointerException,
            // which this callback does not catch.
            int position = (int) imageView.getTag();
            ProgressBar progressBar = progressBars.get(position);
            // Hides the photo and shows its spinner until a later callback swaps them back.
            imageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // this will be called before downloading starts
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            ImageView imageView = (ImageView) view;
            int position = (int) imageView.getTag();
            ProgressBar progressBar = progressBars.get(position);
            // Cancellation brings the photo back without setting a placeholder, so it shows
            // whatever image it held before.
            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            ImageView imageView = (ImageView) view;
            int position = (int) imageView.getTag();
            // Sets the gray placeholder. An error reading the row's gender is logged, and the
            // spinner is still hidden below.
            try {
                HashMap<String, Object> temp = (HashMap<String, Object>) getItem(position);
                String gender = (String) temp.get("residentGender");

                if (gender.equals("M")) {
                    imageView.setImageResource(R.drawable.icn_user_gray);
                } else if (gender.equals("F")) {
                    imageView.setImageResource(R.drawable.icn_user_gray);
                } else {
                    imageView.setImageResource(R.drawable.icn_user_gray);
                }
            } catch (Exception e) {
                Log.wtf("Milo", "Error :" + e.getMessage());
            }
            ProgressBar progressBar = progressBars.get(position);
            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            // this will be called if download fails
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            ImageView imageView = (ImageView) view;
            int position = (int) imageView.getTag();
            HashMap<String, Object> temp = (HashMap<String, Object>) getItem(position);
            String image = (String)temp.get("residentPhoto");
            // Sets the downloaded bitmap directly, then swaps the spinner back for the photo.
            imageView.setImageBitmap(loadedImage);
            ProgressBar progressBar = progressBars.get(position);
            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            // this will be called once download and displaying image is done
        }
    };
}
