/*
 * Shows the security guards returned by the web service in a list, with an inline loading state on
 * first display and a no-guards message when the fetch fails. onCreate reads the session token,
 * and onCreateView binds the views and calls loadGuards, which checks connectivity before
 * launching a GuardListTask. The task fetches and parses guards on a background thread into the
 * shared fields success and guards. Back on the UI thread it either attaches an adapter or shows
 * the empty message. Tapping a guard opens that guard's profile over the parent fragment, gated by
 * the shared isAdvertisementReady flag.
 */
package app.visitor;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.adapter.SecurityGuardAdapter;
import app.defect.model.Person;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityGuardListFragment extends Fragment {

    private static final String TAG = SecurityCompanyFragment.class.getSimpleName();

    Person guard;

    /**
     * A boxed Boolean set by the task; onPostExecute unboxes it, so doInBackground must assign it
     * first.
     */
    Boolean success;
    JSONArray data;

    HashMap<String, Object> response;

    SecurityGuardAdapter adapter;

    private ListView listView;
    private LinearLayout ll_loading;
    private ImageView img_photo;
    private LinearLayout linear_msg;
    private AVLoadingIndicatorView loadingIndicator;
    private TextView tv_msg;

    /**
     * Action name sent as sAction with every fetch.
     */
    private String action = "getSecurityGuards2";

    private String token = "";

    private SessionManager session;

    /**
     * A single instance reused by every task run; each run puts the same two keys into it again.
     */
    MultipartParams request = new MultipartParams();

    /**
     * Each task run appends to this list, and nothing in this class clears it. The adapter and the
     * item click handler both index into it, so list positions follow its order.
     */
    ArrayList<Person> guards = new ArrayList<Person>();

    public SecurityGuardListFragment() {
        // Make sure the image loader singleton exists.
        ImageLoader.getInstance();
    }

    private void bindViews(View view) {
        listView = (ListView) view.findViewById(R.id.common_listview);
        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.loading_indicator);
        ll_loading = (LinearLayout) view.findViewById(R.id.ll_loading);
        linear_msg = (LinearLayout) view.findViewById(R.id.linear_msg);
        tv_msg = (TextView) view.findViewById(R.id.tv_msg);
        img_photo = (ImageView) view.findViewById(R.id.img_photo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.common_listview, container, false);

        bindViews(rootView);
        init();

        // The "first" mode makes GuardListTask use the inline loading indicator instead of the
        // modal progress dialog.
        loadGuards("first");

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ProgressDialog dialog = new ProgressDialog(getActivity());

        session = new SessionManager(getActivity().getApplicationContext());

        session.checkLogin();

        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
        String userid = user.get("userid");
        String companyid = user.get("companyid");


    }

    /**
     * A fetch needs both a connected network and a reachable internet. If either check fails, any
     * shared progress dialog is closed and the no-connection message is shown instead.
     */
    private void loadGuards(String mode) {
        if (CommonUtilities.isNetworkConnected(getActivity())) {
            if (CommonUtilities.isInternetReachable()) {
                new GuardListTask(action, token, mode).execute(new Void[0]);
                // The shared isLoggedInFlag is cleared once a fetch has been launched.
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String msg = getResources().getString(R.string.no_internet_connection);
                CommonUtilities.showCommonDialog(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), msg, false);
        }
    }


    private void init() {

    }

    /**
     * Keeps its own copies of the action, token and load mode, but writes its results to the
     * fragment's fields.
     */
    private class GuardListTask extends AsyncTask<Void, Void, Void> {

        private final String loadType;
        private final String action;
        private final String token;
        WebServiceClient api = new WebServiceClient();

        GuardListTask(String action, String token, String loadType) {
            this.action = action;
            this.token = token;
            this.loadType = loadType;
        }

        @Override
        protected Void doInBackground(Void... params) {
           request.putString("sAction", action);
           request.putString("sToken", token);
           response = api.send(request);
           // parseBoolean returns true only for the text "true", ignoring case, so any other value
           // takes the failure branch below.
           success = Boolean.parseBoolean(response.get("success").toString());

           Log.d("RESPONSE", String.valueOf(response));

            // A JSONException stops parsing at the bad item. Guards already added stay in the list
            // and success stays true, so they are still shown.
            if (success) {
                try {
                    data = new JSONArray(response.get("data").toString());
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject datum = data.getJSONObject(i);

                        guard = new Person(datum);
                        guards.add(guard);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Any mode other than "first", compared ignoring case, uses the modal progress dialog.
            if (loadType.equalsIgnoreCase("first")) {
                CommonUtilities.startLoadingIndicator(loadingIndicator);
            } else {
                CommonUtilities.showProgressDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);

            // The indicator or dialog is closed before the isAdded() check, so it never stays open when
            // the views are skipped.
            if (loadType.equalsIgnoreCase("first")) {
                CommonUtilities.stopLoadingIndicator(loadingIndicator);
                ll_loading.setVisibility(View.GONE);
            } else {
                CommonUtilities.dismissProgressDialog();
            }

            // The isAdded() check protects the getActivity() and getResources() calls below, which
            // need the fragment to be attached.
            if(isAdded()) {
                if (success) {
                    try {
                        listView.setVisibility(View.VISIBLE);
                        linear_msg.setVisibility(View.GONE);
                        img_photo.setVisibility(View.GONE);
                        // A new adapter is built over the guards list on each successful load.
                        adapter = new SecurityGuardAdapter(getActivity(), guards);
                        adapter.notifyDataSetChanged();

                        listView.setAdapter(adapter);
                        listView.setTextFilterEnabled(true);

                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Works as a one-shot gate: the flag is cleared before the profile
                                // opens, so further taps do nothing until other code sets it true
                                // again, as the emergency contact screen's back button can.
                                if (CommonUtilities.isAdvertisementReady) {
                                    CommonUtilities.isAdvertisementReady = false;
                                    Fragment fragment = new SecurityUserProfileFragment();
                                    final androidx.fragment.app.FragmentManager fm = getActivity().getSupportFragmentManager();
                                    // The tapped guard's id is passed to the profile as the
                                    // iUserID argument.
                                    String userid = guards.get(position).getId();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("iUserID",userid);

                                    fragment.setArguments(bundle);
                                    final androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                                    // The parent fragment is hidden rather than removed, and the
                                    // transaction goes on the back stack under TAG, so popping it
                                    // shows the parent again.
                                    ft.hide(getParentFragment());
                                    ft.add(R.id.frame_container, fragment);
                                    ft.addToBackStack(TAG);
                                    ft.commit();
                                }
                            }
                        });

                    } catch (Exception ex) {
                        Log.d("Robin", "Error :" + ex.getMessage());
                    }
                } else {
                    // On failure the list is hidden, and the no-guards image and message are shown
                    // in its place.
                    listView.setVisibility(View.GONE);
                    linear_msg.setVisibility(View.VISIBLE);
                    img_photo.setVisibility(View.VISIBLE);
                    img_photo.setImageResource(R.drawable.icn_no_security);
                    tv_msg.setText(getResources().getString(R.string.txt_no_security_guard));
                }
            }
        }
    }
}
