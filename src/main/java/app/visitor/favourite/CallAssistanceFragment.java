/*
 * Lists the important contacts stored with the account settings, moves guard house entries to the
 * top, and opens the dialer when a row is tapped. onCreateView sets up the toolbar and passes the
 * list and empty-text views to bindContacts. Because bindContacts is public and static, it can
 * fill any activity's list and empty view the same way.
 */
package app.visitor.favourite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.AccountSettingManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * "Call for assistance" from the resident's home: the neighbourhood's important contacts saved
 * with the account settings, guard house first. A tap opens the dialer with the number.
 */
public class CallAssistanceFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_call_assistance, container, false);
        ((TextView) view.findViewById(R.id.toolbar_title)).setText(R.string.txt_call_assistance);
        ImageButton backButton = (ImageButton) view.findViewById(R.id.toolbar_back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back simply pops the fragment back stack, returning to whatever screen added
                // this one.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        // Both views come from this fragment's layout; bindContacts does all the data work so it
        // can be called with other views too.
        bindContacts(getActivity(), (ListView) view.findViewById(R.id.lv_contact), (TextView) view.findViewById(R.id.tv_no_contact));
        return view;
    }

    /**
     * Fills the list with the saved important contacts, guard house contacts first, or shows the
     * empty text when none is saved. Works offline, since the contacts are read from the settings.
     */
    public static void bindContacts(final Activity activity, ListView listView, TextView emptyView) {
        // A fresh settings manager is built on every call; the list it returns may be null, which
        // the check below treats like an empty list.
        ArrayList<HashMap<String, Object>> saved = new AccountSettingManager(activity).getImportantContactList(activity);
        final ArrayList<HashMap<String, Object>> contacts = new ArrayList<>();
        if (saved != null) {
            // The match is a case-insensitive substring test against the localised guard house
            // text, so wording changes in that string change which contacts move up.
            String guardHouse = activity.getString(R.string.txt_guard_house).toLowerCase();
            for (HashMap<String, Object> contact : saved) {
                // add(0, …) puts each match at the front, which reverses their relative order: [A,
                // Guard House 1, B, Guard House 2] becomes [Guard House 2, Guard House 1, A, B].
                if (String.valueOf(contact.get("contactName")).toLowerCase().contains(guardHouse)) {
                    contacts.add(0, contact);
                } else {
                    contacts.add(contact);
                }
            }
        }
        // The empty text shows both when the stored list is null and when it holds no entries.
        emptyView.setVisibility(contacts.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setAdapter(new SimpleAdapter(activity, contacts, android.R.layout.simple_list_item_2,
                new String[]{"contactName", "contactTel"}, new int[]{android.R.id.text1, android.R.id.text2}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ACTION_DIAL only fills in the dialer, so no call permission is needed. The
                // captured list is the one the adapter shows, so position indexes it directly.
                activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contacts.get(position).get("contactTel"))));
            }
        });
    }
}
