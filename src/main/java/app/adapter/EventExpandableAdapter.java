/*
 * Binds an expandable list of event groups and their child rows. Each group map carries a "type",
 * and that type, not the group index, is the key used to find the group's child list. Child rows
 * use one of three layouts: a visitor row, a booking row, or a separate-slot booking row, chosen
 * by a static flag on CalendarDetailsFragment. Each child view is cached under a "group-child"
 * string key. The same key becomes the image view's tag and the key of the row's progress bar, so
 * the one shared image listener can find the row's data and spinner when a remote image starts,
 * fails, completes or is cancelled. Status codes become either a colored dot drawn onto a bitmap
 * or a colored text label, and visitor times go through formatTime.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.visitor.favourite.CalendarDetailsFragment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.ixririx.ioicommunity.R;
import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class EventExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Stays null when the constructor gets a null activity; every new group or child row is
     * inflated through it, so a non-null activity is a precondition for drawing rows.
     */
    private LayoutInflater inflater = null;
    /**
     * One map per group, in display order; getGroupView and every child lookup read its "type"
     * entry (MYVISIT, VISITORS, INVITE or BOOKING).
     */
    private ArrayList<HashMap<String, String>> groups;
    /**
     * Child lists keyed by group type, so two groups with the same type read the same list.
     */
    private HashMap<String, ArrayList<HashMap<String, Object>>> childrenByGroup;
    private Activity activity;
    /**
     * Progress bar of each bound row, keyed by the same "group-child" string that is set as the
     * row image's tag; the listener looks it up by that tag to swap spinner and image.
     */
    private HashMap<String, ProgressBar> progressBars = new HashMap<String, ProgressBar>();

    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * One listener serves every row, so it carries no row state of its own and rebuilds the row
     * from the view's tag, for example tag "1-3" gives group 1, child 3.
     */
    private ImageLoadingListener imageListener = new ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            // While a download runs the image is hidden and the row's spinner shown; the other
            // three callbacks reverse this.
            ImageView imageView = (ImageView) view;
            String position = (String) imageView.getTag();
            ProgressBar pBar = progressBars.get(position);
            imageView.setVisibility(View.GONE);
            pBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            ImageView imageView = (ImageView) view;
            String position = (String) imageView.getTag();
            // The tag was written as groupPosition + "-" + childPosition in getChildView, so
            // splitting on "-" gives back both indexes, e.g. "0-2" gives group 0, child 2.
            String parts[] = position.split("-");
            int groupPosition = Integer.parseInt(parts[0]);
            int childPosition = Integer.parseInt(parts[1]);
            HashMap<String, Object> data = getChild(groupPosition, childPosition);
            ProgressBar pBar = progressBars.get(position);
            // The spinner is hidden before choosing a fallback so the row never stays in the
            // loading state after a failure.
            imageView.setVisibility(View.VISIBLE);
            pBar.setVisibility(View.GONE);
            String groupName = getGroup(groupPosition).get("type");
            // Booking rows fall back to an icon for their facility type; all other groups fall
            // back to a gray user icon.
            if(groupName.equals("BOOKING")) {
                String facilityType = (String) data.get("facilitytype");
                // The data carries the literal text "null" for a missing type, so that and the
                // empty string both get the generic facility icon.
                if (facilityType.equals("null") || facilityType.equals("")) {
                    imageView.setImageResource(R.drawable.icn_facility_blue);
                } else {

                    switch (facilityType) {
                        case "SQUASH":
                            imageView.setImageResource(R.drawable.icn_squash);
                            break;
                        case "TENNIS":
                            imageView.setImageResource(R.drawable.icn_tennis);
                            break;
                        case "BADMINTON":
                            imageView.setImageResource(R.drawable.icn_badminton);
                            break;
                        case "BASKETBALL":
                            imageView.setImageResource(R.drawable.icn_basketball);
                            break;
                        case "SWIMMING_POOL":
                            imageView.setImageResource(R.drawable.icn_pool);
                            break;
                        case "SAUNAS":
                            imageView.setImageResource(R.drawable.icn_sauna);
                            break;
                        case "GYM":
                            imageView.setImageResource(R.drawable.icn_gymroom);
                            break;
                        case "YOGA_ROOM":
                            imageView.setImageResource(R.drawable.icn_yoga);
                            break;

                        case "CHILD_PLAYGROUND":
                            imageView.setImageResource(R.drawable.icn_playground);
                            break;

                        case "BARBEQUE_PIT":
                            imageView.setImageResource(R.drawable.icn_bbqpit);
                            break;

                        case "LAUNDRY_SERVICE":
                            imageView.setImageResource(R.drawable.icn_laundry);
                            break;

                        case "OTHER":
                            imageView.setImageResource(R.drawable.icn_facility_blue);
                            break;
                        // An unlisted type leaves the image view as it was, which on a cached row
                        // may be an earlier row's image.
                        default:
                            break;
                    }
                }
            } else {
                // Every gender and group branch below sets the same gray user icon.
                String gender = (String) data.get("gender");
                if (groupName.equals("MYVISIT")) {
                    if (gender.equals("M")) {
                        imageView.setImageResource(R.drawable.icn_user_gray);
                    } else if (gender.equals("F")) {
                        imageView.setImageResource(R.drawable.icn_user_gray);
                    } else {
                        imageView.setImageResource(R.drawable.icn_user_gray);
                    }

                } else {

                    if (gender.equals("M")) {
                        imageView.setImageResource(R.drawable.icn_user_gray);
                    } else if (gender.equals("F")) {
                        imageView.setImageResource(R.drawable.icn_user_gray);
                    } else {
                        imageView.setImageResource(R.drawable.icn_user_gray);
                    }
                }
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            ImageView imageView = (ImageView) view;
            String position = (String) imageView.getTag();
            String[] parts = position.split("-");
            int groupPosition = Integer.parseInt(parts[0]);
            int childPosition = Integer.parseInt(parts[1]);
            // The row is read again here because the view may have been bound to a different row
            // while the download ran.
            HashMap<String, Object> data = getChild(groupPosition, childPosition);
            String imagePath = (String) data.get("photo");

            // The bitmap is applied only when it matches the row's current "photo" URI, so a late
            // download for an earlier binding does not overwrite the view.
            if (imagePath.equals(imageUri)) {
                imageView.setImageBitmap(loadedImage);
            }
            ProgressBar pBar = progressBars.get(position);

            imageView.setVisibility(View.VISIBLE);
            pBar.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            // A cancelled load only restores visibility; whatever image the view held before stays
            // in place.
            ImageView imageView = (ImageView) view;
            String position = (String) imageView.getTag();
            ProgressBar pBar = progressBars.get(position);
            imageView.setVisibility(View.VISIBLE);
            pBar.setVisibility(View.GONE);
        }
    };

    /**
     * Built child views keyed by "group-child"; getChildView reuses a view from here for the same
     * key and does not use the convertView passed in by the list.
     */
    HashMap<String, View> childViews = new HashMap<String, View>();

    public EventExpandableAdapter(Activity activityVal, ArrayList<HashMap<String, String>> groupsVal,
            HashMap<String, ArrayList<HashMap<String, Object>>> childrenVal) {
        // The lists are stored as given, so later changes to them by the caller show up on the
        // next redraw.
        groups = groupsVal;
        this.childrenByGroup = childrenVal;
        activity = activityVal;
        if (activity != null) {
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {

        // The key names the row by its position, e.g. group 2, child 0 gives "2-0"; it is the
        // cache key, the image tag and the progress-bar key all at once.
        String position = groupPosition + "-" + childPosition;
        String groupName = getGroup(groupPosition).get("type");
        HashMap<String, Object> data = getChild(groupPosition, childPosition);
        ChildViewHolder holder = null;
        View vi = childViews.get(position);
        if (groupName.equals("BOOKING")) {

            // A static flag on the fragment picks the separate-slot layout for booking rows; it is
            // read on each call, so it must be set before the list draws.
            if (CalendarDetailsFragment.separateSlot) {
                String facilityType = (String) data.get("facilitytype");
                String facilityName = (String) data.get("facilityname");
                String courtName = (String) data.get("courtname");
                String slotName = (String) data.get("slotname");
                String facilityIcon = (String) data.get("facilityicon");
                String status = (String) data.get("bookingstatus");
                // The color is kept as a string; the status switch below replaces it with the
                // decimal form of a resource color for parseInt to read back.
                String color = "#" + "fffffff";
                try {
                    // A view is inflated and its holder filled only the first time a key is seen;
                    // later calls for the same key reuse the cached view and only rebind its data.
                    if (vi == null) {
                        holder = new ChildViewHolder();
                        vi = inflater
                            .inflate(R.layout.list_single_event_child_booking_separate, null);
                        holder.avatar = (CircleImageView) vi
                                .findViewById(R.id.civ_child_photo);
                        holder.statusIcon = (ImageView) vi
                                .findViewById(R.id.iv_child_status);
                        holder.progressBar = (ProgressBar) vi
                                .findViewById(R.id.pb_child_photo);

                        holder.facilityName = (TextView) vi
                                .findViewById(R.id.tv_facility_name);
                        holder.time = (TextView) vi
                                .findViewById(R.id.tv_child_time);
                        holder.name = (TextView) vi
                                .findViewById(R.id.tv_child_name);
                        vi.setTag(holder);
                        childViews.put(position, vi);
                    } else {
                        holder = (ChildViewHolder) vi.getTag();
                    }

                    // The tag and the progress-bar entry must be set before displayImage below,
                    // because the listener reads both as soon as the load starts.
                    holder.avatar.setTag(position);
                    progressBars.put(position, holder.progressBar);

                    holder.facilityName.setText(facilityName);
                    holder.time.setText(slotName);
                    holder.name.setText(courtName);

                    // Only an icon path containing ".jpg" is fetched remotely; anything else falls
                    // back to the icon for the facility type.
                    if (facilityIcon.equals("") || facilityIcon.trim().equals("") || facilityIcon == null || !facilityIcon.contains(".jpg")) {


                        if (facilityType.equals("null") || facilityType.equals("")) {
                            holder.avatar.setImageResource(R.drawable.icn_facility_blue);
                        } else {

                            switch (facilityType) {
                                case "SQUASH":
                                    holder.avatar.setImageResource(R.drawable.icn_squash);
                                    break;
                                case "TENNIS":
                                    holder.avatar.setImageResource(R.drawable.icn_tennis);
                                    break;
                                case "BADMINTON":
                                    holder.avatar.setImageResource(R.drawable.icn_badminton);
                                    break;
                                case "BASKETBALL":
                                    holder.avatar.setImageResource(R.drawable.icn_basketball);
                                    break;
                                case "SWIMMING_POOL":
                                    holder.avatar.setImageResource(R.drawable.icn_pool);
                                    break;
                                case "SAUNAS":
                                    holder.avatar.setImageResource(R.drawable.icn_sauna);
                                    break;
                                case "GYM":
                                    holder.avatar.setImageResource(R.drawable.icn_gymroom);
                                    break;
                                case "YOGA_ROOM":
                                    holder.avatar.setImageResource(R.drawable.icn_yoga);
                                    break;

                                case "CHILD_PLAYGROUND":
                                    holder.avatar.setImageResource(R.drawable.icn_playground);
                                    break;

                                case "BARBEQUE_PIT":
                                    holder.avatar.setImageResource(R.drawable.icn_bbqpit);
                                    break;

                                case "LAUNDRY_SERVICE":
                                    holder.avatar.setImageResource(R.drawable.icn_laundry);
                                    break;

                                case "OTHER":
                                    holder.avatar.setImageResource(R.drawable.icn_facility_blue);
                                    break;
                                default:
                                    break;
                            }
                        }

                        // No listener runs on this path, so the image and spinner are set
                        // directly; a cached view may still show the spinner from an earlier
                        // remote load.
                        holder.avatar.setVisibility(View.VISIBLE);
                        holder.progressBar.setVisibility(View.GONE);
                    } else {
                        // The listener shows the spinner, then sets the bitmap or a fallback icon
                        // and hides the spinner again.
                        imageLoader.displayImage(facilityIcon, holder.avatar, imageListener);
                    }


                    // A, AT map to the approve color, P to pending, and R, T, NA, C to the reject
                    // color.
                    switch (status) {
                        case "A": {
                            // getColor returns an ARGB int that is turned into its decimal text,
                            // e.g. an opaque color can be "-11751600", which Integer.parseInt
                            // below turns back into the same int.
                            color = String.valueOf(activity.getResources().getColor(R.color.status_approve_color));
                        }
                        break;
                        case "AT": {
                            color = String.valueOf(activity.getResources().getColor(R.color.status_approve_color));
                        }
                        break;
                        case "P": {
                            color = String.valueOf(activity.getResources().getColor(R.color.status_pending_color));
                        }
                        break;
                        case "R": {
                            color = String.valueOf(activity.getResources().getColor(R.color.status_reject_color));
                        }
                        break;
                        case "T": {
                            color = String.valueOf(activity.getResources().getColor(R.color.status_reject_color));
                        }
                        break;
                        case "NA": {
                            color = String.valueOf(activity.getResources().getColor(R.color.status_reject_color));
                        }
                        break;
                        case "C": {
                            color = String.valueOf(activity.getResources().getColor(R.color.status_reject_color));
                        }
                        break;
                    }

                    // A 100 by 100 bitmap with a circle at (50,50) of radius 50 fills the whole
                    // square edge to edge, giving a round status dot that the image view scales.
                    Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888); // this creates a MUTABLE
                    // bitmap
                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(Integer.parseInt(color));
                    canvas.drawCircle(50, 50, 50, paint);
                    holder.statusIcon.setImageBitmap(bitmap);


                } catch (Exception e) {

                }

            } else {
                // This layout takes a bitmap already in the row data instead of loading one by
                // URL, so the image listener is not used here.
                Bitmap bitmap = (Bitmap) data.get("bitmapicon");
                String facilityType = (String) data.get("facilitytype");
                String facilityName = (String) data.get("facilityname");
                String status = (String) data.get("bookingstatus");
                String bookingDate = (String) data.get("bookingdate");
                String slot = (String) data.get("slotsummary");
                String latestTime = (String) data.get("latesttime");
                // The id is parsed before the try, so a missing or non-numeric "bookingid" throws
                // out of getChildView instead of being caught below.
                int bookingID = Integer.parseInt((String) data.get("bookingid"));

                BookingViewHolder bookingHolder = null;
                try {
                    if (vi == null) {
                        bookingHolder = new BookingViewHolder();
                        vi = inflater
                            .inflate(R.layout.list_single_event_child_booking, null);
                        bookingHolder.photo = (ImageView) vi
                                .findViewById(R.id.img_photo);

                        bookingHolder.facilityName = (TextView) vi
                                .findViewById(R.id.tv_facility_name);
                        bookingHolder.bookingDate = (TextView) vi
                                .findViewById(R.id.tv_booking_date);
                        bookingHolder.slot = (TextView) vi
                                .findViewById(R.id.tv_slot);

                        bookingHolder.status = (TextView) vi
                                .findViewById(R.id.tv_status);

                        bookingHolder.progressBar = (ProgressBar) vi
                                .findViewById(R.id.pb_photo);
                        vi.setTag(bookingHolder);
                        childViews.put(position, vi);
                    } else {
                        bookingHolder = (BookingViewHolder) vi.getTag();
                    }

                    // Tag and progress bar are registered as in the other layouts, keeping the
                    // "group-child" key consistent across all rows.
                    bookingHolder.photo.setTag(position);
                    progressBars.put(position, bookingHolder.progressBar);

                    if (bitmap != null) {
                        try {
                            bookingHolder.photo.setImageBitmap(bitmap);
                        } catch (Exception e) {
                            Log.e("CustomEventExpandAdapter",
                                    "image loader Error :" + e.getMessage());
                        }
                    } else {
                        if (facilityType.equals("null") || facilityType.equals("")) {
                            bookingHolder.photo.setImageResource(R.drawable.icn_facility_blue);
                        } else {

                            switch (facilityType) {
                                case "SQUASH":
                                    bookingHolder.photo.setImageResource(R.drawable.icn_squash);
                                    break;
                                case "TENNIS":
                                    bookingHolder.photo.setImageResource(R.drawable.icn_tennis);
                                    break;
                                case "BADMINTON":
                                    bookingHolder.photo.setImageResource(R.drawable.icn_badminton);
                                    break;
                                case "BASKETBALL":
                                    bookingHolder.photo.setImageResource(R.drawable.icn_basketball);
                                    break;
                                case "SWIMMING_POOL":
                                    bookingHolder.photo.setImageResource(R.drawable.icn_pool);
                                    break;
                                case "SAUNAS":
                                    bookingHolder.photo.setImageResource(R.drawable.icn_sauna);
                                    break;
                                case "GYM":
                                    bookingHolder.photo.setImageResource(R.drawable.icn_gymroom);
                                    break;
                                case "YOGA_ROOM":
                                    bookingHolder.photo.setImageResource(R.drawable.icn_yoga);
                                    break;

                                case "CHILD_PLAYGROUND":
                                    bookingHolder.photo.setImageResource(R.drawable.icn_playground);
                                    break;

                                case "BARBEQUE_PIT":
                                    bookingHolder.photo.setImageResource(R.drawable.icn_bbqpit);
                                    break;

                                case "LAUNDRY_SERVICE":
                                    bookingHolder.photo.setImageResource(R.drawable.icn_laundry);
                                    break;

                                case "OTHER":
                                    bookingHolder.photo.setImageResource(R.drawable.icn_facility_blue);
                                    break;
                                default:
                                    break;
                            }
                        }

                        // The image is shown and the spinner hidden here because no load callback
                        // will do it for a drawable resource.
                        bookingHolder.photo.setVisibility(View.VISIBLE);
                        bookingHolder.progressBar.setVisibility(View.GONE);
                    }


                    bookingHolder.facilityName.setText(facilityName);
                    bookingHolder.bookingDate.setText(bookingDate);
                    bookingHolder.slot.setText(slot);

                    // An unlisted status leaves the label empty, and the text color stays as it
                    // was on this view.
                    String label = "";
                    switch (status) {
                        case "A": {
                            // Approved and auto-approved use green, pending orange, and reject,
                            // expired, unavailable and cancelled red.
                            bookingHolder.status.setTextColor(Color.parseColor("#6fff1b"));
                            label = activity.getString(R.string.txt_approved);

                        }
                        break;
                        case "AT": {
                            bookingHolder.status.setTextColor(Color.parseColor("#6fff1b"));
                            label = activity.getString(R.string.txt_auto_approved);

                        }
                        break;
                        case "P": {
                            bookingHolder.status.setTextColor(Color.parseColor("#ff9a02"));
                            label = activity.getString(R.string.txt_pending);

                        }
                        break;
                        case "R": {
                            bookingHolder.status.setTextColor(Color.parseColor("#ff0202"));
                            label = activity.getString(R.string.txt_status_reject);

                        }
                        break;
                        case "T": {
                            bookingHolder.status.setTextColor(Color.parseColor("#ff0202"));
                            label = activity.getString(R.string.txt_expired);

                        }
                        break;
                        case "NA": {
                            bookingHolder.status.setTextColor(Color.parseColor("#ff0202"));
                            label = activity.getString(R.string.txt_unavailable);

                        }
                        break;
                        case "C": {
                            bookingHolder.status.setTextColor(Color.parseColor("#ff0202"));
                            label = activity.getString(R.string.txt_cancelled);

                        }
                        break;
                    }
                    bookingHolder.status.setText(label);
                } catch (Exception e) {
                }

            }

        } else {
            // Visitor rows read name, time, photo URL, gender and status from the child map; each
            // must be present, since equals is called on them.
            String name = (String) data.get("name");
            String time = (String) data.get("time");
            String photo = (String) data.get("photo");
            String gender = (String) data.get("gender");
            String status = (String) data.get("status");
            String color = "#" + "fffffff";
            try {
                // The visitor layout has no facility name, so holder.facilityName stays null for
                // these rows.
                if (vi == null) {
                    holder = new ChildViewHolder();
                    vi = inflater
                        .inflate(R.layout.list_single_event_child, null);
                    holder.avatar = (CircleImageView) vi
                            .findViewById(R.id.civ_child_photo);
                    holder.statusIcon = (ImageView) vi
                            .findViewById(R.id.iv_child_status);
                    holder.progressBar = (ProgressBar) vi
                            .findViewById(R.id.pb_child_photo);

                    holder.time = (TextView) vi
                            .findViewById(R.id.tv_child_time);
                    holder.name = (TextView) vi
                            .findViewById(R.id.tv_child_name);
                    vi.setTag(holder);
                    childViews.put(position, vi);
                } else {
                    holder = (ChildViewHolder) vi.getTag();
                }

                // The key is set as the avatar's tag before the load starts, as the listener needs
                // it from the first callback.
                holder.avatar.setTag(position);
                progressBars.put(position, holder.progressBar);

                // A time that formatTime cannot parse gives null, and the text view then shows
                // nothing.
                holder.time.setText(formatTime(time));
                holder.name.setText(name);

                // A non-empty photo is loaded remotely through the shared listener; an empty one
                // gets the gray user icon at once.
                if (!photo.equals("")) {
                    imageLoader.displayImage(photo, holder.avatar, imageListener);
                } else {
                    if (groupName.equals("MYVISIT")) {
                        if (gender.equals("M")) {
                            holder.avatar.setImageResource(R.drawable.icn_user_gray);
                        } else if (gender.equals("F")) {
                            holder.avatar.setImageResource(R.drawable.icn_user_gray);
                        } else {
                            holder.avatar.setImageResource(R.drawable.icn_user_gray);
                        }

                    } else {

                        if (gender.equals("M")) {
                            holder.avatar.setImageResource(R.drawable.icn_user_gray);
                        } else if (gender.equals("F")) {
                            holder.avatar.setImageResource(R.drawable.icn_user_gray);
                        } else {
                            holder.avatar.setImageResource(R.drawable.icn_user_gray);
                        }
                    }
                }

                // only approved, pending and rejected visits get a status dot
                if (status.equals("A") || status.equals("P") || status.equals("R")) {

                    // Only the three statuses let in by the check above reach here, each giving
                    // its resource color as decimal text.
                    switch (status) {
                        case "A": {
                            color = String.valueOf(activity.getResources().getColor(R.color.status_approve_color));
                        }
                        break;
                        case "P": {
                            color = String.valueOf(activity.getResources().getColor(R.color.status_pending_color));
                        }
                        break;
                        case "R": {
                            color = String.valueOf(activity.getResources().getColor(R.color.status_reject_color));
                        }
                        break;

                    }

                    // Drawn the same way as the booking dot: a full-size circle on a 100 by 100
                    // bitmap.
                    Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888); // this creates a MUTABLE
                    // bitmap
                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(Integer.parseInt(color));
                    canvas.drawCircle(50, 50, 50, paint);
                    holder.statusIcon.setImageBitmap(bitmap);

                }
            } catch (Exception e) {
            }

        }

        // The returned view is the cached one for this key, so the list may receive the same View
        // object for the same position on every redraw.
        return vi;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Children are found through the group's type, so the count is the size of the list stored
        // under that type.
        String type = getGroup(groupPosition).get("type");
        ArrayList<HashMap<String, Object>> list = childrenByGroup.get(type);
        return list.size();
    }

    @Override
    public HashMap<String, Object> getChild(int groupPosition, int childPosition) {
        // Looks up the same list as getChildrenCount; childPosition must be below that list's
        // size.
        String type = getGroup(groupPosition).get("type");
        ArrayList<HashMap<String, Object>> list = childrenByGroup.get(type);
        return list.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids repeat across groups (child 0 of every group is 0), which matches hasStableIds
        // returning false.
        return childPosition;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public HashMap<String, String> getGroup(int groupPosition) {
        // Returns the stored map itself, so changes to it affect later calls.
        return groups.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {

        // The count is read before binding so the header can show the number of children next to
        // the title.
        HashMap<String, String> groupData = getGroup(groupPosition);
        int childSize = getChildrenCount(groupPosition);

        GroupViewHolder mHolder = null;
        try {

            // Unlike child rows, group rows reuse the convertView given by the list and keep their
            // holder in its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_single_event, null);
                mHolder = new GroupViewHolder();

                mHolder.title = (TextView) convertView.findViewById(R.id.tv_parent_title);
                mHolder.childCount = (TextView) convertView.findViewById(R.id.tv_child_count);
                mHolder.navIcon = (ImageView) convertView.findViewById(R.id.iv_navigation);
                convertView.setTag(mHolder);
            } else {
                mHolder = (GroupViewHolder) convertView
                        .getTag();
            }

            String lable = "";

            String groupName = groupData.get("type");

            // INVITE and VISITORS share the same label; any other type leaves the title empty.
            switch (groupName) {
                case "MYVISIT":
                    lable = activity.getString(R.string.txt_my_visit);
                    break;
                case "VISITORS":
                    lable = activity.getString(R.string.txt_visitors);
                    break;
                case "INVITE":
                    lable = activity.getString(R.string.txt_visitors);
                    break;

                case "BOOKING":
                    lable = activity.getString(R.string.txt_facility_booking);
                    break;

                default:
                    break;

            }

            mHolder.title.setText(lable);
            // The count is shown in brackets after the title, e.g. 4 children gives " (4)".
            mHolder.childCount.setText(" (" + childSize + ")");

        } catch (Exception e) {
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // False tells the list that ids may not follow the same item after a data change.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row can be selected, whatever its group or status.
        return true;
    }


    /**
     * Views of a group header, found once at inflation and kept in the view's tag.
     */
    private class GroupViewHolder {
        private TextView title;
        private TextView childCount;
        private ImageView navIcon;
    }

    private static final int[] EMPTY_STATE = new int[]{};

    private static final int[] STATE_EXPANDED = new int[]{
        android.R.attr.state_expanded};


    /**
     * Shared by the visitor layout and the separate-slot booking layout; facilityName is looked up
     * only in the booking one.
     */
    private class ChildViewHolder {
        private CircleImageView avatar;
        private ImageView statusIcon;
        private TextView time;
        private TextView name;
        private ProgressBar progressBar;
        private TextView facilityName;

    }

    /**
     * Views of the booking layout that shows a bitmap from the data and a text status instead of a
     * dot.
     */
    private class BookingViewHolder {
        ImageView photo;
        TextView facilityName;
        TextView bookingDate;
        TextView slot;

        ProgressBar progressBar;
        TextView status;

    }

    // Converts a "hh:mm:ss" time into "hh:mm a " form, e.g. 12:45:45 -> 12:45 PM
    public static String formatTime(String inputTime) {
        // Both patterns use a fixed English locale, so the AM/PM marker is in English whatever the
        // device language is; e.g. "09:30:00" gives "09:30 AM " with the trailing space from the
        // output pattern.
        SimpleDateFormat inputDateFormat = new SimpleDateFormat("hh:mm:ss", Locale.ENGLISH);
        SimpleDateFormat outputDateFormat = new SimpleDateFormat("hh:mm a ", Locale.ENGLISH);

        String result = null;
        // A ParseException is printed and leaves result null, so callers get null for an
        // unreadable time.
        try {
            if (inputTime != "null") {
                Date date = inputDateFormat.parse(inputTime);
                result = outputDateFormat.format(date);
            }
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        return result;
    }

}
