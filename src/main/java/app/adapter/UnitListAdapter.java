/*
 * Fills unit rows from maps holding the unit number, owner name and email, occupancy and status.
 * getView maps the occupancy and status codes to localized strings and colors the status text by
 * code. Any value that is empty or the literal text "null" shows as a dash. Child views are looked
 * up on every call, with no holder.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixririx.ioicommunity.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnitListAdapter extends SimpleAdapter {

    public LayoutInflater inflater = null;
    private Context context;

    public UnitListAdapter(Context context, List<? extends Map<String, ?>> data,
                           int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View v, ViewGroup parent) {
        if (v == null) {
            v = inflater.inflate(R.layout.list_unit_list, null);
        }
        // Items come from the superclass's data list and must be HashMaps, or this cast throws.
        HashMap<String, Object> map = (HashMap<String, Object>) getItem(position);

        TextView tvUnit = (TextView) v.findViewById(R.id.tv_unit_no);
        TextView tvOwnerName = (TextView) v.findViewById(R.id.tv_owner_name);
        TextView tvOwnerEmail = (TextView) v.findViewById(R.id.tv_owner_email);
        TextView tvOccupancy = (TextView) v.findViewById(R.id.tv_unit_occupancy_status);
        TextView tvStatus = (TextView) v.findViewById(R.id.tv_unit_status);

        String unit = (String) map.get("unit");
        String ownerName = (String) map.get("name");
        String ownerEmail = (String) map.get("email");
        String occupancy = (String) map.get("occupancyStatus");
        String status = (String) map.get("status");

        // occupancyStatus must be non-null, because switching on a null String throws
        // NullPointerException. Codes that are not listed pass through unchanged and are shown as
        // given.
        switch (occupancy) {
            case "OWNER":
                occupancy = context.getResources().getString(R.string.txt_owner);
                break;
            case "RENTAL":
                occupancy = context.getResources().getString(R.string.txt_rental);
                break;
            case "VACANT":
                occupancy = context.getResources().getString(R.string.txt_vacant);
                break;
            case "NON_MEMBER":
                occupancy = context.getResources().getString(R.string.txt_non_member);
                break;
        }

        // status must also be non-null. Only the three listed codes set a text color, so any other
        // status keeps the color the recycled TextView last had.
        switch (status) {
            case "ACTIVE":
                status = context.getResources().getString(R.string.txt_active);
                tvStatus.setTextColor(Color.parseColor("#70e41b"));
                break;
            case "SUSPENDED":
                status = context.getResources().getString(R.string.txt_suspended);
                tvStatus.setTextColor(Color.parseColor("#ef0707"));
                break;
            case "PENDING":
                status = context.getResources().getString(R.string.txt_pending_activation);
                tvStatus.setTextColor(Color.parseColor("#fba40c"));
                break;
        }

        tvUnit.setText(unit);

        // Owner fields may be null, empty or the string "null"; all three show as a dash.
        if (!TextUtils.isEmpty(ownerName) && !ownerName.equals("null")) {
            tvOwnerName.setText(ownerName);
        } else {
            tvOwnerName.setText("-");
        }

        if (!TextUtils.isEmpty(ownerEmail) && !ownerEmail.equals("null")) {
            tvOwnerEmail.setText(ownerEmail);
        } else {
            tvOwnerEmail.setText("-");
        }

        // At this point occupancy holds the localized label when its code matched, or the raw
        // value otherwise.
        if (!TextUtils.isEmpty(occupancy) && !occupancy.equals("null")) {
            tvOccupancy.setText(occupancy);
        } else {
            tvOccupancy.setText("-");
        }

        // The same dash rule applies to the status label chosen above.
        if (!TextUtils.isEmpty(status) && !status.equals("null")) {
            tvStatus.setText(status);
        } else {
            tvStatus.setText("-");
        }

        return v;
    }

}
