/*
 * Shows a follow-up screen for a neighbourhood that is not ready, using the "RESPONSE" argument to
 * choose between a buzz panel and an invite panel. onCreate reads the arguments, then onCreateView
 * calls initViews, which needs visitCompanyName and response already set, and then bindListeners.
 * The buzz button checks connectivity and starts SendBuzzTask. That task posts the action and
 * company id through WebServiceClient and stores the reply in fields shared with the fragment. On
 * success it opens a dialog whose OK button leads to SearchNeighbourhoodFragment. The invite and
 * activate buttons open other screens, each time hiding this fragment and adding a back stack
 * entry.
 */
package app.neighbourhood.search;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.HashMap;

public class NeighbourhoodNotReadyResponseFragment extends Fragment {
    private TextView hostNameView;
    private ImageButton backButton;
    private Button buzzButton;
    private TextView  buzzDescView;
    private Button inviteButton;
    private Button activeButton;
    private TextView inviteManagementView;

    /**
     * Sent as the sAction value of every buzz request; nothing in this class changes it.
     */
    private String actionName = "sendBuzzToManagement";
    private String visitCompanyId;
    private String visitCompanyName;
    /**
     * Taken from the RESPONSE argument; initViews expects "buzz" or "invite", and any other value
     * leaves both panels as the layout defines them.
     */
    private String response;

    /**
     * One instance is reused by every SendBuzzTask run; each run puts sAction and iCompanyId into
     * it before sending.
     */
    MultipartParams requestParams = new MultipartParams();
    /**
     * Written by doInBackground on the worker thread and read by onPostExecute on the UI thread,
     * which AsyncTask runs only after the background step has finished.
     */
    HashMap<String, Object> responseData;
    Boolean success;
    SessionManager session;

    private AlertDialog successDialog;
    private RelativeLayout buzzLayout, notReadyLayout;

    private String buzzDescText, inviteDescText;

    /**
     * Builds a non-cancellable dialog from dialog_action_success, so only its OK button closes it;
     * it is called only after a buzz request reports success.
     */
    private void showSuccessDialog()
    {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View layout = inflater.inflate(R.layout.dialog_action_success, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        builder.setCancelable(false);

        Button btnOk =(Button) layout.findViewById(R.id.btn_ok);
        TextView message = (TextView)layout.findViewById(R.id.tv_msg);
        LinearLayout parentLayout = (LinearLayout)layout.findViewById(R.id.layout_root);

        // A failure to set the message is only logged, and the dialog is still shown with the
        // layout's own text.
        try {
            message.setText(getResources().getString(R.string.txt_buzz_dialog));
        }
        catch(Exception e)
        {
            Log.e("NeighbourhoodNotReadyResponseFragment", "" + e.getMessage());
        }

        successDialog = builder.create();
        // A transparent window background lets only the inflated layout's own background show
        // around the content.
        successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        successDialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                successDialog.dismiss();
                Fragment details = new SearchNeighbourhoodFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Hiding instead of replacing keeps this fragment and its view in the container,
                // so popping the entry named after this class shows it again.
                ft.hide(NeighbourhoodNotReadyResponseFragment.this);

                ft.add(R.id.frame_container, details);
                ft.addToBackStack("NeighbourhoodNotReadyResponseFragment");
                ft.commit();
            }
        });
    }

    public void bindListeners() {

        // Pops only the top back stack entry, returning to whatever screen added this one.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fManager = getActivity().getSupportFragmentManager();
                fManager.popBackStack();
            }
        });

        buzzButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The device network is checked first, then host reachability; either failure
                // dismisses any progress dialog, shows an error dialog and sends nothing.
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isHostReachable()) {
                        new NeighbourhoodNotReadyResponseFragment.SendBuzzTask(actionName, visitCompanyId).execute();
                        // Cleared as soon as the task is started, before the request has
                        // completed.
                        CommonUtilities.isLoggedInFlag = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String msg = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showCommonDialog(getActivity(), msg, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String msg = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showCommonDialog(getActivity(), msg, false);
                }

            }
        });

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the neighbourhood name is passed on, together with this class's name as the
                // caller.
                Fragment details = new InviteNeighbourhoodFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM","NeighbourhoodNotReadyResponseFragment");
                bundle.putString("VISIT_COMPANY_NAME", visitCompanyName);
                details.setArguments(bundle);
                FragmentTransaction ft = fm.beginTransaction();
                ft.hide(NeighbourhoodNotReadyResponseFragment.this);
                ft.add(R.id.frame_container, details);
                ft.addToBackStack("NeighbourhoodNotReadyResponseFragment");
                ft.commit();
            }
        });

        activeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the invite screen, this one receives both the company id and the name.
                Fragment details = new VisitorSignUpAsMasterAdminFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM","NeighbourhoodNotReadyResponseFragment");
                bundle.putString("VISIT_COMPANY_ID", visitCompanyId);
                bundle.putString("VISIT_COMPANY_NAME", visitCompanyName);
                details.setArguments(bundle);
                FragmentTransaction ft = fm.beginTransaction();
                ft.hide(NeighbourhoodNotReadyResponseFragment.this);
                ft.add(R.id.frame_container, details);
                ft.addToBackStack("NeighbourhoodNotReadyResponseFragment");
                ft.commit();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // initViews must run before bindListeners, because the listeners are attached to the views
        // that initViews looks up.
        View rootView = inflater.inflate(R.layout.fragment_neighbourhood_not_ready_response, container, false);

        initViews(rootView);
        bindListeners();

        return rootView;
    }

    /**
     * Puts the neighbourhood name into the title and into both description strings. For example,
     * with visitCompanyName "Palm Court" every "[Neighbourhood Name]" in those strings becomes
     * "Palm Court". It then shows exactly one panel, depending on response.
     */
    public void initViews(View rootView) {

        hostNameView = (TextView)rootView.findViewById(R.id.tv_host_name);
        backButton = (ImageButton)rootView.findViewById(R.id.img_navigate_back);
        buzzLayout = (RelativeLayout)rootView.findViewById(R.id.rl_buzz);
        buzzButton = (Button)rootView.findViewById(R.id.btn_buzz);
        buzzDescView = (TextView)rootView.findViewById(R.id.tv_buzz_desc);

        notReadyLayout = (RelativeLayout)rootView.findViewById(R.id.rl_not_ready);
        inviteButton = (Button)rootView.findViewById(R.id.btn_invite);
        activeButton = (Button)rootView.findViewById(R.id.btn_active);
        inviteManagementView = (TextView)rootView.findViewById(R.id.tv_invite_management);

        hostNameView.setText(visitCompanyName);

        buzzDescText = getActivity().getResources().getString(R.string.txt_buzz_desc2);
        buzzDescText = buzzDescText.replace("[Neighbourhood Name]", visitCompanyName);
        buzzDescView.setText(buzzDescText);

        inviteDescText = getActivity().getResources().getString(R.string.txt_not_ready_desc2);
        inviteDescText = inviteDescText.replace("[Neighbourhood Name]", visitCompanyName);
        inviteManagementView.setText(inviteDescText);

        // "buzz" shows buzzLayout and hides notReadyLayout, "invite" does the reverse, and any
        // other value changes neither.
        if(response.equals("buzz")) {
            buzzLayout.setVisibility(RelativeLayout.VISIBLE);
            notReadyLayout.setVisibility(RelativeLayout.GONE);
        }
        else if(response.equals("invite")) {
            buzzLayout.setVisibility(RelativeLayout.GONE);
            notReadyLayout.setVisibility(RelativeLayout.VISIBLE);
        }
    }

    /**
     * Runs before onCreateView, so the fields filled from the arguments here are ready when
     * initViews uses them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = new SessionManager(getActivity());
        if(session.isLoggedIn())
        {
            session.checkLogin();
            HashMap<String, String> userDetails = session.getUserDetails();

            String company_id = userDetails.get("companyid");
        }
        Bundle bundle = getArguments();
        if (bundle != null) {
            visitCompanyId = bundle.getString("VISIT_COMPANY_ID");
            visitCompanyName = bundle.getString("VISIT_COMPANY_NAME");
            String type = bundle.getString("VISIT_COMPANY_PROPERTY_TYPE");
            response = bundle.getString("RESPONSE");

            String fragment = bundle.getString("fragment_before");
        }
        Log.d("NeighbourhoodNotReadyResponseFragment", "bundle: " + bundle);
    }

    /**
     * An inner, non-static class, so it can reach the fragment's shared request fields,
     * getActivity and showSuccessDialog.
     */
    private class SendBuzzTask extends AsyncTask<Void,Void,Void> {

        WebServiceClient apiClient = new WebServiceClient();
        private final String action;
        private final String companyId;

        SendBuzzTask(String action, String companyId) {
            this.action = action;
            this.companyId = companyId;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // Shown on the UI thread before the request starts; onPostExecute dismisses it
            // whatever the result.
            CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {

            requestParams.putString("sAction", action);
            requestParams.putString("iCompanyId", companyId);

            responseData = apiClient.send(requestParams);
            // Boolean.parseBoolean returns true only for the text "true" in any case, so any other
            // value of "success" counts as failure.
            success = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseData));

            // A failure is only logged, and the user sees no message for it.
            if(!success) // Unsuccessful retrieving data
            {
                Log.e("NeighbourhoodNotReadyResponseFragment","Couldn't get any data from the url");
            }
            return null;
        }

        // After doInBackground is completed...
        @Override
        protected void onPostExecute(Void aVoid){

            super.onPostExecute(aVoid);

            CommonUtilities.dismissProgressDialog();

            // On failure the progress dialog has already been dismissed and nothing else is shown.
            if(success)
            {
                showSuccessDialog();
            }
        }
    }

}
