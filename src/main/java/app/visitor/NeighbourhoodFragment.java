/*
 * Shows the neighbourhood profile loaded in a background task and, for the committee's callers,
 * offers an editor. onCreate reads the session token and the caller. The view then starts
 * LoadNeighbourhoodTask, which keeps the parsed profile in info and fills the text views and logo
 * from it. The edit button reads that same info to build the editor's arguments, so editing only
 * works after a successful load.
 */
package app.visitor;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

import app.admin.booking.EditNeighbourhoodFragment;
import c.j.a.model.OperationHour;

/**
 * The neighbourhood's profile (name, address, contacts, units, logo) from getNeighbourhoodInfo2.
 * The "caller" argument names the screen that opened it; opened from the committee's menu or after
 * an edit, its edit button opens EditNeighbourhoodFragment with the profile as arguments.
 */
public class NeighbourhoodFragment extends Fragment {

    private static final String TAG = NeighbourhoodFragment.class.getSimpleName();
    /**
     * The order matches textViews: each key fills the view at the same index.
     */
    private static final String[] TEXT_KEYS = {"companyName", "companyAddress", "companyTelephone", "companyEmail", "totalUnit"};

    private TextView[] textViews;
    private ImageView logoImage;
    private Button editButton;
    /**
     * Written by the background task once the profile arrives and read on the main thread
     * afterwards; null until then.
     */
    private JSONObject info;
    /**
     * caller stays "" when the argument is absent, and "" hides the edit button.
     */
    private String token = "", caller = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager session = new SessionManager(getActivity().getApplicationContext());
        session.initSession();
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        if (getArguments() != null) {
            caller = getArguments().getString("caller", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_neighbourhood, container, false);
        ((TextView) rootView.findViewById(R.id.tv_host_name)).setText(getResources().getString(R.string.txt_neighbourhood));
        ImageButton backButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);
        textViews = new TextView[]{(TextView) rootView.findViewById(R.id.tv_company_name), (TextView) rootView.findViewById(R.id.tv_company_address),
                (TextView) rootView.findViewById(R.id.tv_company_telephone), (TextView) rootView.findViewById(R.id.tv_company_email),
                (TextView) rootView.findViewById(R.id.tv_total_unit)};
        logoImage = (ImageView) rootView.findViewById(R.id.img_logo);
        editButton = (Button) rootView.findViewById(R.id.btn_edit);
        // Only the committee's screens may edit; a resident sees the profile alone.
        editButton.setVisibility(caller.equals("MoreAdminMenuFragment") || caller.equals("EditNeighbourhoodFragment") ? View.VISIBLE : View.GONE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the profile has loaded, or after a failed load, a tap does nothing.
                if (info != null) {
                    openEdit();
                }
            }
        });

        new LoadNeighbourhoodTask().execute();
        return rootView;
    }

    /** Hands the profile to the editor under the keys it reads. */
    private void openEdit() {
        Bundle args = new Bundle();
        // Each pair is the editor's key followed by the profile's key. A key absent from the
        // profile is passed as "": for example, no companyWebsite gives CompanyWebsite "".
        String[][] keys = {{"CompanyName", "companyName"}, {"CompanyWebsite", "companyWebsite"}, {"CompanyTelephone", "companyTelephone"},
                {"CompanyAddress", "companyAddress"}, {"CompanyEmail", "companyEmail"}, {"CompanyArea", "companyArea"},
                {"CompanyState", "companyState"}, {"CompanyPostcode", "companyPostcode"}, {"CompanyCountry", "companyCountry"},
                {"CompanyPropertyType", "propertyType"}, {"CompanyLogo", "companyLogo"}, {"CompanyFacebook", "companyFacebook"},
                {"CompanyTotalUnit", "totalUnit"}, {"timeZone", "timeZone"}, {"ManagementName", "managementName"},
                {"ManagementEmail", "managementEmail"}, {"ManagementTelephone", "managementTelephone"}, {"ManagementRegNo", "managementRegNo"},
                {"ManagementAddress", "managementAddress"}, {"ManagementArea", "managementArea"}, {"ManagementPostcode", "managementPostcode"},
                {"ManagementState", "managementState"}, {"ManagementCountry", "managementCountry"}, {"hasManagement", "hasManagement"},
                {"hasFacility", "hasFacility"}};
        for (String[] key : keys) {
            args.putString(key[0], info.optString(key[1], ""));
        }
        // Each operation hour becomes an OperationHour from its id, day, start and end. With no
        // "operationHours" array, an empty list is passed.
        ArrayList<OperationHour> hours = new ArrayList<>();
        JSONArray array = info.optJSONArray("operationHours");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject hour = array.optJSONObject(i);
            hours.add(new OperationHour(hour.optString("id"), hour.optString("day"), hour.optString("start"), hour.optString("end")));
        }
        args.putParcelableArrayList("operationHourList", hours);

        Fragment fragment = new EditNeighbourhoodFragment();
        fragment.setArguments(args);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Hiding rather than replacing keeps this screen and its loaded profile alive; popping the
        // editor reverses the hide and shows the screen again.
        transaction.hide(this);
        transaction.add(R.id.frame_container, fragment);
        transaction.addToBackStack(TAG);
        transaction.commit();
    }

    private class LoadNeighbourhoodTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // The dialog stays up until onPostExecute dismisses it, whatever the outcome.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            MultipartParams params = new MultipartParams();
            params.putString("sAction", "getNeighbourhoodInfo2");
            params.putString("sToken", token);
            HashMap<String, Object> response = new WebServiceClient().send(params);
            try {
                // A null response, a missing success value or data that is not a JSON object
                // throws here and ends as false.
                if (Boolean.parseBoolean(response.get("success").toString())) {
                    info = new JSONObject(response.get("data").toString());
                    return true;
                }
            } catch (Exception e) {
                Log.e(TAG, "" + e.getMessage());
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The dialog is dismissed before the isAdded check so it never outlives a closed
            // screen.
            CommonUtilities.dismissProgressDialog();
            if (!isAdded()) {
                return;
            }
            if (!success) {
                // Any failure, whether network, server or parsing, shows the same lost-connection
                // dialog and leaves the fields empty.
                CommonUtilities.showCommonDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
                return;
            }
            for (int i = 0; i < TEXT_KEYS.length; i++) {
                textViews[i].setText(info.optString(TEXT_KEYS[i], ""));
            }
            String logo = info.optString("companyLogo", "");
            // An empty logo leaves the layout's own image in place.
            if (!logo.isEmpty()) {
                ImageLoader.getInstance().displayImage(logo, logoImage);
            }
        }
    }
}
