/*
 * Loads one resident's name and unit from the web service in the background, shows them, and only
 * then lets Next hand that host to the visit form. onCreate reads the three ids from the
 * arguments. onCreateView wires the buttons and runs the network and device checks before starting
 * ResidentTask. The task writes residentName and residentUnit on its background thread.
 * onPostExecute and openVisitForm later read those same fields, so their order matters: Next stays
 * disabled until a load succeeds.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The host picked in PreRegistrationFragment's resident search: loads the resident of the chosen
 * unit (getResident with iResidentId and iPropertyId), shows name and unit, and Next opens the
 * visit form, PreRegistrationFragment2, with the host under the VISIT_* keys it reads.
 */
public class PreRegistrationFragment3 extends Fragment {

    /**
     * Also names the back stack entry that openVisitForm adds.
     */
    private static final String TAG = "PreRegistration3Fragment";
    private String companyId, propertyId, residentId;
    /**
     * These start empty and are filled by ResidentTask. Both the task's onPostExecute and
     * openVisitForm read them.
     */
    private String residentName = "", residentUnit = "";
    private TextView hostText, unitText;
    private Button nextButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments the three ids stay null and are sent to the service and the form as
        // null.
        if (bundle != null) {
            companyId = bundle.getString("companyId");
            propertyId = bundle.getString("propertyId");
            residentId = bundle.getString("residentId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pre_registration_host, container, false);
        hostText = (TextView) rootView.findViewById(R.id.tv_host_name);
        unitText = (TextView) rootView.findViewById(R.id.tv_unit);
        nextButton = (Button) rootView.findViewById(R.id.btn_next);
        // Next stays disabled until ResidentTask succeeds, so the form is never opened with a host
        // that has not loaded.
        nextButton.setEnabled(false);
        ((ImageButton) rootView.findViewById(R.id.img_navigate_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVisitForm();
            }
        });
        // If either check fails, only the dialog shows and no request is made. Next then stays
        // disabled for the life of this view.
        if (!CommonUtilities.isNetworkAvailable(getActivity())) {
            CommonUtilities.showCommonDialog(getActivity(), getString(R.string.no_internet_connection), false);
        } else if (!CommonUtilities.isDeviceCheckPassed()) {
            CommonUtilities.showCommonDialog(getActivity(), getString(R.string.lost_connection_to_host), false);
        } else {
            new ResidentTask().execute();
        }
        return rootView;
    }

    private void openVisitForm() {
        Bundle bundle = new Bundle();
        bundle.putString("VISIT_COMPANY_ID", companyId);
        // The form takes these keys too, but this path has no company name, email, block, level or
        // street, so they are passed as empty strings.
        bundle.putString("VISIT_COMPANY_NAME", "");
        bundle.putString("VISIT_PERSON_ID", residentId);
        bundle.putString("VISIT_PERSON_NAME", residentName);
        bundle.putString("VISIT_PERSON_EMAIL", "");
        bundle.putString("VISIT_UNIT_ID", propertyId);
        bundle.putString("VISIT_UNIT_NO", residentUnit);
        bundle.putString("VISIT_BLOCK", "");
        bundle.putString("VISIT_LEVEL", "");
        bundle.putString("VISIT_STREET", "");
        Fragment fragment = new PreRegistrationFragment2();
        fragment.setArguments(bundle);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // The form is added and this fragment is hidden rather than replaced. This fragment's view
        // and loaded host therefore survive, and popping the back stack shows them again without
        // running ResidentTask again.
        ft.add(R.id.frame_container, fragment);
        ft.hide(this);
        ft.addToBackStack(TAG);
        ft.commit();
    }

    private class ResidentTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // Shown before the request starts. onPostExecute dismisses it whatever the outcome.
            CommonUtilities.showProgressDialog(getActivity(), getString(R.string.loading_progress));
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            MultipartParams params = new MultipartParams();
            params.putString("sAction", "getResident");
            params.putString("iResidentId", residentId);
            params.putString("iPropertyId", propertyId);
            // Whatever type "success" holds, String.valueOf followed by parseBoolean treats only
            // the text "true", in any case, as success. Null or any other value counts as failure.
            HashMap<String, Object> response = new WebServiceClient().send(params);
            try {
                if (Boolean.parseBoolean(String.valueOf(response.get("success")))) {
                    // "data" must be a JSON object with both "name" and "unit". A missing key, a
                    // null response or bad JSON throws, the exception is logged, and the task
                    // returns false.
                    JSONObject data = new JSONObject(response.get("data").toString());
                    residentName = data.getString("name");
                    residentUnit = data.getString("unit");
                    return true;
                }
            } catch (Exception e) {
                Log.e(TAG, "getResident: " + e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            CommonUtilities.dismissProgressDialog();
            // The dialog is dismissed before this check so it never stays up. A detached fragment
            // can no longer use getString or its views, so the method stops there.
            if (!isAdded()) {
                return;
            }
            if (success) {
                hostText.setText(residentName);
                unitText.setText(residentUnit);
                nextButton.setEnabled(true);
            } else {
                // On failure Next stays disabled, so the user can only go back.
                CommonUtilities.showCommonDialog(getActivity(), getString(R.string.txt_no_result_found), false);
            }
        }
    }
}
