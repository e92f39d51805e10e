/*
 * Binds daily-visitor rows from maps that already hold a decoded photo Bitmap along with the
 * visitor's name, visit time, status code and sex. getView shows the bitmap or a gray placeholder
 * and hides the row's progress bar, since nothing is loaded here. It passes the time through
 * CommonUtilities.formatTime12Hour, and for codes A, P and R it draws a colored circle into the
 * status icon. Child views are looked up on every call, with no holder.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixririx.ioicommunity.R;
import de.hdodenhof.circleimageview.CircleImageView;
import com.ixririx.ioicommunity.utils.CommonUtilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VisitorAdapter2 extends SimpleAdapter {

    public LayoutInflater inflater = null;
    private Context context;

    public VisitorAdapter2(Context context,
                           List<? extends Map<String, ?>> data, int resource, String[] from,
                           int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        if (v == null) {
            v = inflater.inflate(R.layout.list_visitor_daily_item, null);
        }

        // Items must be HashMaps from the superclass's data list. The keys read here are
        // case-sensitive and differ from the keys used by the other adapters.
        HashMap<String, Object> data = (HashMap<String, Object>) getItem(position);

        Bitmap bitmapPhoto = (Bitmap) data.get("Photo");
        String visitorName = (String) data.get("VisitorName");
        String visitDate = (String) data.get("VisitTime");
        String visitStatus = (String) data.get("Status");

        CircleImageView imgPhoto = (CircleImageView) v
                .findViewById(R.id.civ_child_photo);
        ImageView imgStatus = (ImageView) v.findViewById(R.id.iv_child_status);
        ProgressBar pb = (ProgressBar) v.findViewById(R.id.pb_child_photo);

        TextView tvTime = (TextView) v.findViewById(R.id.tv_child_time);
        TextView tvName = (TextView) v.findViewById(R.id.tv_child_name);

        // The raw VisitTime value is passed in, and only the formatted result is shown.
        String formattedTime = CommonUtilities.formatTime12Hour(visitDate);

        // Sex is read only when there is no bitmap, and then it must be non-null. Every branch
        // sets the same gray placeholder.
        if (bitmapPhoto != null) {
            imgPhoto.setImageBitmap(bitmapPhoto);
        } else {
            String sex = (String) data.get("Sex");

            if (sex.equals("M")) {
                imgPhoto.setImageResource(R.drawable.icn_user_gray);
            } else if (sex.equals("F")) {
                imgPhoto.setImageResource(R.drawable.icn_user_gray);
            } else {
                imgPhoto.setImageResource(R.drawable.icn_user_gray);
            }
        }

        // The photo is already in hand, so the photo is made visible and the loading bar hidden on
        // every bind.
        imgPhoto.setVisibility(View.VISIBLE);
        pb.setVisibility(View.GONE);

        tvName.setText(visitorName);
        tvTime.setText(formattedTime);

        // Visit status must be non-null. Codes other than A, P and R leave imgStatus untouched, so
        // a recycled row keeps its previous badge.
        switch (visitStatus) {
            case "A":
            case "P":
            case "R":
                String pendingColor = "#fffffff";
                switch (visitStatus) {
                    case "A":
                        // getColor returns an ARGB int, which is stored as its decimal string and
                        // parsed back below. For an opaque green 0xFF00FF00 that string is
                        // "-16711936".
                        pendingColor = String.valueOf(context.getResources().getColor(R.color.status_approve_color));
                        break;

                    case "R":
                        pendingColor = String.valueOf(context.getResources().getColor(R.color.status_reject_color));
                        break;


                    case "P":
                        pendingColor = String.valueOf(context.getResources().getColor(R.color.status_pending_color));
                        break;
                }

                // A filled, anti-aliased circle of radius 50 at (50, 50) exactly fills the 100x100
                // bitmap used as the badge.
                Bitmap bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);

                final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Integer.parseInt(pendingColor));

                canvas.drawCircle(100 / 2, 100 / 2, 100 / 2, paint);

                imgStatus.setImageBitmap(bmp);
                break;
        }

        return v;
    }

}
