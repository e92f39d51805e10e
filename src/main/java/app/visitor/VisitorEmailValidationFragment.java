/*
 * Collects a visitor's email address, checks its format on the device, then asks the web service
 * ("validateEmail2") whether it is already registered. onCreate copies company, property,
 * occupancy and owner details from the arguments. The Next button stores the typed address in
 * ownerEmail before starting the task, and the task records the server's "exist" flag. When that
 * flag is "Y" the flow continues to EmailRegisteredFragment, otherwise to ActivationFormFragment.
 * Both receive the same six values, while this fragment is hidden and kept on the back stack.
 */
package app.visitor;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitorEmailValidationFragment extends Fragment {

    /**
     * One parameters object shared by every run of the validation task.
     */
    MultipartParams request = new MultipartParams();

    AutoCompleteTextView emailInput;
    Button nextButton;

    HashMap<String, Object> response;
    Boolean success;

    JSONObject responseData;

    private String companyId ="";
    private String propertyId ="";
    private String occupancy ="";
    private String ownerName ="";
    private String ownerMobile ="";
    private String ownerEmail ="";

    /**
     * Empty until a successful response sets it; any value other than "Y", ignoring case, leads to
     * the activation form.
     */
    private String exists ="";

    /**
     * Returns nothing; the outcome reaches onPostExecute through the outer fields success,
     * responseData and exists.
     */
    private class EmailValidationTask extends AsyncTask<Void,Void,Void>{
        private WebServiceClient api = new WebServiceClient();
        private final String action;
        private final String email;

        public EmailValidationTask (String action,String email){
            this.action = action;
            this.email = email;
        }

        @Override
        protected Void doInBackground(Void... params) {
            request.putString("sAction",action);
            request.putString("sEmail", email);

            response = api.send(request);
            // Only a case-insensitive "true" in the "success" entry counts as success.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (success){
                try{
                    responseData = new JSONObject(response.get("data").toString());
                    // The "exist" flag read from the response's data object; if parsing fails,
                    // exists keeps its earlier value.
                    exists = responseData.getString("exist");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                // On failure, exists is not changed, so onPostExecute still navigates using the
                // previous value.
                Log.e("VisitorSignUpEmailValidationFragment", "Webservice call failed, error message: "+response.get("reason").toString());
            }
            // Closes the dialog opened in onPreExecute before the task's result is handed on.
            CommonUtilities.dismissProgressDialog();
            return null;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            CommonUtilities.showProgressDialog(getContext(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void success) {
            super.onPostExecute(success);

            // Chooses the next screen from the exist flag; both bundles carry the same six keys.
            if (exists.equalsIgnoreCase("Y")){
                Fragment fragment = new EmailRegisteredFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("COMPANY_ID", companyId);
                bundle.putString("PROPERTY_ID", propertyId);
                bundle.putString("OCCUPANCY", occupancy);
                bundle.putString("OWNER_EMAIL",ownerEmail);
                bundle.putString("OWNER_NAME", ownerName);
                bundle.putString("OWNER_MOBILE", ownerMobile);
                fragment.setArguments(bundle);

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Hiding this fragment and adding the new one to the back stack lets Back return
                // to the email form with its input intact.
                fragmentTransaction.hide(VisitorEmailValidationFragment.this);
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("VisitorSignUpEmailRegisteredFragment");
                fragmentTransaction.commit();
            }else{
                Fragment fragment = new ActivationFormFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("COMPANY_ID", companyId);
                bundle.putString("PROPERTY_ID", propertyId);
                bundle.putString("OCCUPANCY", occupancy);
                bundle.putString("OWNER_NAME", ownerName);
                bundle.putString("OWNER_EMAIL",ownerEmail);
                bundle.putString("OWNER_MOBILE", ownerMobile);

                fragment.setArguments(bundle);

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Same transaction as the registered case, recorded under a different back-stack
                // name.
                fragmentTransaction.hide(VisitorEmailValidationFragment.this);
                fragmentTransaction.add(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack("VisitorSignUpActivationFragment");
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Empty input shows the required-field error, and a badly formed address shows the
     * invalid-email error. Otherwise the error is cleared and the server check starts.
     */
    private void setupNextButton(){
        nextButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // Stored before any check, because the task and both forwarding bundles read
                // ownerEmail.
                ownerEmail = emailInput.getText().toString();

                if(ownerEmail.isEmpty()){
                    emailInput.setError(getResources().getString(R.string.error_field_required));
                }else{
                    if(isValidEmail(ownerEmail)){
                        emailInput.setError(null);
                        validateEmail();
                    }else{
                        emailInput.setError(getResources().getString(R.string.error_invalid_email));
                    }
                }
            }
        });
    }

    /**
     * The server is contacted only when a network is available and the host is reachable.
     * Otherwise a non-cancelable message names which check failed.
     */
    private void validateEmail(){
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if (CommonUtilities.isHostReachable()){
                new EmailValidationTask("validateEmail2", ownerEmail).execute();
                CommonUtilities.isLoggedInFlag = false;
            }else{
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showCommonDialog(getActivity(), message, false);
            }
        }else{
            // no internet connection available
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), message, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Arguments must be present. Each missing key keeps the field's empty default, and
        // ownerEmail is never read from them because it comes from the input field.
        Bundle bundle = getArguments();
        companyId = bundle.getString("COMPANY_ID", companyId);
        propertyId = bundle.getString("PROPERTY_ID", propertyId);
        occupancy = bundle.getString("OCCUPANCY", occupancy);
        ownerName = bundle.getString("OWNER_NAME", ownerName);
        ownerMobile = bundle.getString("OWNER_MOBILE", ownerMobile);
    }

    /**
     * Must run before setupNextButton, which attaches the listener to nextButton.
     */
    private void bindViews(View rootView) {
        emailInput = rootView.findViewById(R.id.txt_email);
        nextButton = rootView.findViewById(R.id.btn_next);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_visitor_sign_up_email_validation, container, false);

        bindViews(rootView);
        setupNextButton();

        return rootView;
    }

    /**
     * A value passes only if it is non-empty and matches the platform's email address pattern in
     * full.
     */
    private boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
