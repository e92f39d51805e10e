/*
 * Both the first showing and the refresh go through CallAssistanceFragment.bindContacts, so this
 * screen draws contacts the same way that screen does. The list and the empty-state text are kept
 * in fields so the background task can bind them again once its request ends.
 */
package app.visitor;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.AccountSettingManager;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.HashMap;

import app.visitor.favourite.CallAssistanceFragment;

/**
 * The neighbourhood's important contacts, opened from the menus and home screens of every role.
 * The contacts saved with the account settings show at once; they are then fetched again
 * ("getCompanyImportantContacts2"), saved, and shown anew. A tap dials the number.
 */
public class ImportantContactTabFragment extends Fragment {

    private ListView contactList;
    private TextView noContactText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_call_assistance, container, false);
        ((TextView) view.findViewById(R.id.toolbar_title)).setText(R.string.txt_contacts);
        view.findViewById(R.id.toolbar_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        contactList = (ListView) view.findViewById(R.id.lv_contact);
        noContactText = (TextView) view.findViewById(R.id.tv_no_contact);
        // This first bind uses whatever the account settings hold before the request has finished.
        CallAssistanceFragment.bindContacts(getActivity(), contactList, noContactText);

        HashMap<String, String> user = new SessionManager(getActivity().getApplicationContext()).getUserDetails();
        // The token comes from the stored session, and a new task starts each time the view is
        // made.
        new ContactsTask(user.get("token")).execute();
        return view;
    }

    private class ContactsTask extends AsyncTask<Void, Void, String> {
        private final String token;

        ContactsTask(String token) {
            this.token = token;
        }

        @Override
        protected String doInBackground(Void... params) {
            MultipartParams requestParams = new MultipartParams();
            requestParams.putString("sAction", "getCompanyImportantContacts2");
            requestParams.putString("sToken", token);
            HashMap<String, Object> response = new WebServiceClient().send(requestParams);
            // success is read through its text form, so both Boolean true and the string "true"
            // pass. A failed reply, or one with no data, gives null.
            if (Boolean.parseBoolean(String.valueOf(response.get("success"))) && response.get("data") != null) {
                return response.get("data").toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String contacts) {
            // A null result leaves the stored contacts as they are. isAdded guards against a
            // screen closed during the request, when getActivity would return null.
            if (contacts != null && isAdded()) {
                new AccountSettingManager(getActivity()).saveImportantContact(contacts);
                CallAssistanceFragment.bindContacts(getActivity(), contactList, noContactText);
            }
        }
    }
}
