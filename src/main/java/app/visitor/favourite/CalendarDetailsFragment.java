/*
 * Builds one day's agenda from three web service lists: the user's visits, invited visitors and
 * facility bookings. DayEventsTask fetches each list, keeps the entries whose date normalises to
 * selectedDate, and turns each into a row map. Its onPostExecute rebuilds groups and children,
 * which are shared with the adapter and the child click listener. A click maps its group position
 * to a type through groups and then takes the row from children, so both must be rebuilt together.
 * separateSlot is set from the arguments in onCreate, before the task reads it.
 */
package app.visitor.favourite;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.adapter.EventExpandableAdapter;
import app.profile.VisitDetailFragment;

/**
 * One day of the resident's calendar ("selectedDate" as yyyy-MM-dd, "selectedDay" its weekday):
 * the user's own visits, the visitors invited for that day and the facility bookings on it, in
 * EventExpandableAdapter's groups MYVISIT, VISITORS and BOOKING. A row opens the visit, the
 * visitor or the booking, with "MyCalendarDetails" as the caller.
 */
public class CalendarDetailsFragment extends Fragment {

    /** Read by EventExpandableAdapter: true shows one booking row per slot, false one per booking. */
    public static boolean separateSlot = true;

    /**
     * token is taken from the session's stored user details and sent as "sToken" with every fetch.
     */
    private String selectedDate = "", selectedDay = "", token;
    /**
     * groups holds one map per non-empty category, in the order MYVISIT, VISITORS, BOOKING, each
     * with only a "type". An empty category therefore shifts the positions of the later ones.
     */
    private final ArrayList<HashMap<String, String>> groups = new ArrayList<>();
    private final HashMap<String, ArrayList<HashMap<String, Object>>> children = new HashMap<>();
    private ExpandableListView eventList;
    private TextView noEventText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            selectedDate = bundle.getString("selectedDate", "");
            selectedDay = bundle.getString("selectedDay", "");
            // The field is static, so the value carries over to later instances. A bundle without
            // the key resets it to true, while no arguments at all leave the earlier value in
            // place.
            separateSlot = bundle.getBoolean("separateSlot", true);
        }
        token = new SessionManager(getActivity().getApplicationContext()).getUserDetails().get("token");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calendar_details, container, false);
        ((TextView) view.findViewById(R.id.tv_host_name)).setText(selectedDay + " " + selectedDate);
        eventList = (ExpandableListView) view.findViewById(R.id.elv_event);
        noEventText = (TextView) view.findViewById(R.id.tv_no_event);
        view.findViewById(R.id.img_navigate_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        eventList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The group position gives the type, and the child position indexes that type's
                // list in children.
                String type = groups.get(groupPosition).get("type");
                HashMap<String, Object> child = children.get(type).get(childPosition);
                Bundle args = new Bundle();
                args.putString("caller", "MyCalendarDetails");
                args.putString("FRAGMENT_FROM", "MyCalendarDetails");
                args.putString("FRAGMENT_FROM_ROOT", "MyCalendarDetails");
                args.putString("selectedDate", selectedDate);
                args.putString("selectedDay", selectedDay);
                Fragment next;
                if (type.equals("BOOKING")) {
                    next = new BookingDetailsFragment();
                    // Booking rows hold bookingid as a string from optString. An empty or
                    // non-numeric id makes parseInt throw NumberFormatException here.
                    args.putInt("bookingid", Integer.parseInt((String) child.get("bookingid")));
                } else {
                    // MYVISIT rows open VisitDetailFragment and VISITORS rows open
                    // VisitorProfileFragment. Both receive the row's "id" under "ID".
                    next = type.equals("MYVISIT") ? new VisitDetailFragment() : new VisitorProfileFragment();
                    args.putString("ID", (String) child.get("id"));
                }
                next.setArguments(args);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // This fragment is hidden rather than replaced, so its expanded list is still
                // there after back pops the "MyCalendarDetails" entry.
                transaction.hide(CalendarDetailsFragment.this);
                transaction.add(R.id.frame_container, next);
                transaction.addToBackStack("MyCalendarDetails");
                transaction.commit();
                return true;
            }
        });
        new DayEventsTask().execute();
        return view;
    }

    /** Dates come as yyyy-MM-dd or dd MMM yyyy; both are compared as yyyy-MM-dd. */
    private static String toIsoDate(String date) {
        // Patterns are tried in order, and the first that parses is reformatted as yyyy-MM-dd.
        // parse(String) needs only a leading match, so text with a time after the date still
        // parses.
        for (String pattern : new String[]{"yyyy-MM-dd", "dd MMM yyyy"}) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new SimpleDateFormat(pattern, Locale.ENGLISH).parse(date));
            } catch (Exception e) {
                // try the next pattern
            }
        }
        // If neither pattern parses, the text is returned as it is. It then matches only when it
        // already equals selectedDate exactly.
        return date;
    }

    private JSONArray fetch(String action, String... extra) {
        MultipartParams requestParams = new MultipartParams();
        requestParams.putString("sAction", action);
        requestParams.putString("sToken", token);
        // extra is read as key/value pairs. A trailing key without a value is ignored.
        for (int i = 0; i + 1 < extra.length; i += 2) requestParams.putString(extra[i], extra[i + 1]);
        HashMap<String, Object> response = new WebServiceClient().send(requestParams);
        try {
            if (Boolean.parseBoolean(String.valueOf(response.get("success")))) {
                // A failed response, missing or non-array "data", or a null response all end in
                // the empty array below. Callers just see no entries.
                return new JSONArray(String.valueOf(response.get("data")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    /**
     * Gives visit and visitor rows the same six keys. The click listener reads "id" from these
     * rows.
     */
    private static HashMap<String, Object> person(String id, String name, String time, String photo, String gender, String status) {
        HashMap<String, Object> row = new HashMap<>();
        row.put("id", id);
        row.put("name", name);
        row.put("time", time);
        row.put("photo", photo);
        row.put("gender", gender);
        row.put("status", status);
        return row;
    }

    private class DayEventsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Filled only on the background thread and handed to the UI in onPostExecute.
         */
        private final ArrayList<HashMap<String, Object>> visits = new ArrayList<>(), visitors = new ArrayList<>(), bookings = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {
            // One try covers all three fetches. An exception in one stops the later ones, but rows
            // already gathered are still shown.
            try {
                JSONArray data = fetch("getMyVisits2");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject o = data.getJSONObject(i);
                    if (toIsoDate(o.optString("visitDate")).equals(selectedDate)) {
                        visits.add(person(o.optString("visitorId"), o.optString("residentName"), o.optString("visitTime"),
                                o.optString("residentPhoto"), o.optString("residentGender"), o.optString("status")));
                    }
                }
                // The service also gets the date, yet each entry is still filtered locally. Note
                // that this action uses capitalised keys such as "VisitDate".
                data = fetch("getInvitedVisitors", "sVisitDate", selectedDate);
                for (int i = 0; i < data.length(); i++) {
                    JSONObject o = data.getJSONObject(i);
                    if (toIsoDate(o.optString("VisitDate")).equals(selectedDate)) {
                        visitors.add(person(o.optString("VisitorId"), o.optString("VisitorName"), o.optString("VisitTime"),
                                o.optString("Photo"), o.optString("Sex"), o.optString("Status")));
                    }
                }
                data = fetch("getMyFacilityBookings");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject o = data.getJSONObject(i);
                    if (!toIsoDate(o.optString("bookingdate")).equals(selectedDate)) continue;
                    HashMap<String, Object> row = new HashMap<>();
                    for (String key : new String[]{"bookingid", "facilitytype", "facilityname", "facilityicon", "bookingstatus", "bookingdate", "latesttime"}) {
                        row.put(key, o.optString(key));
                    }
                    // "slot" is parsed only when it looks like JSON array text. An empty value,
                    // "null" or anything else counts as no slots.
                    JSONArray slots = new JSONArray(o.optString("slot").startsWith("[") ? o.optString("slot") : "[]");
                    String summary = "";
                    for (int s = 0; s < slots.length(); s++) {
                        JSONObject slot = slots.getJSONObject(s);
                        // Slots are joined one per line as "slotname (courtname)". For example,
                        // two slots give "A (Court 1)\nB (Court 2)".
                        summary += (s > 0 ? "\n" : "") + slot.optString("slotname") + " (" + slot.optString("courtname") + ")";
                        if (separateSlot) {
                            // Each slot row is a copy of the booking fields plus its own court and
                            // slot names. The copy is made before "slotsummary" is set, so slot
                            // rows never carry it.
                            HashMap<String, Object> slotRow = new HashMap<>(row);
                            slotRow.put("courtname", slot.optString("courtname"));
                            slotRow.put("slotname", slot.optString("slotname"));
                            bookings.add(slotRow);
                        }
                    }
                    row.put("slotsummary", summary);
                    // For example, three slots give three rows when separateSlot is true and one
                    // summarised row when it is false. Zero slots give one row in either case.
                    if (!separateSlot || slots.length() == 0) bookings.add(row);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the fragment is detached, its views and activity can't be used, so nothing is
            // shown.
            if (!isAdded()) return;
            // Cleared and rebuilt so that the click listener's positions match the new adapter.
            groups.clear();
            children.clear();
            String[] types = {"MYVISIT", "VISITORS", "BOOKING"};
            ArrayList<?>[] lists = {visits, visitors, bookings};
            for (int i = 0; i < types.length; i++) {
                // A category with no rows gets no group header.
                if (lists[i].isEmpty()) continue;
                HashMap<String, String> group = new HashMap<>();
                group.put("type", types[i]);
                groups.add(group);
                children.put(types[i], (ArrayList<HashMap<String, Object>>) lists[i]);
            }
            eventList.setAdapter(new EventExpandableAdapter(getActivity(), groups, children));
            // Every group starts expanded.
            for (int i = 0; i < groups.size(); i++) eventList.expandGroup(i);
            // The "no event" text appears only when all three lists are empty.
            noEventText.setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
