/*
 * Lists the security guards returned by the web service and opens a guard's profile when a row is
 * tapped. Creating the view checks connectivity and starts LoadGuardsTask. That task posts an
 * action, token and id through WebServiceClient on a background thread, parses the returned data
 * array into guardList and sets the shared success flag. Back on the UI thread, the task hides its
 * loading indicator or progress dialog. It then either fills the list through SecurityGuardAdapter
 * or shows an empty-state image and message. Tapping a row passes that guard's UserId to
 * SecurityUserProfileFragment.
 */
package app.visitor.walkin;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.visitor.SecurityUserProfileFragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityGuardsFragment extends Fragment {

    ListView listView;

    /**
     * Written by the background task and read nowhere else; the parsed result goes into guardList
     * and success.
     */
    HashMap<String, Object> response;

    /**
     * Set in doInBackground and read in onPostExecute to choose between the list and the
     * empty-state message.
     */
    Boolean success;

    SecurityGuardAdapter adapter;

    private String action = "getSecurityGuards";
    private String token = "";

    /**
     * A single instance held by the fragment, so every LoadGuardsTask writes its keys into the
     * same object.
     */
    MultipartParams apiParams = new MultipartParams();

    private String condoId;

    JSONArray guards;

    LinearLayout loadingLayout, linearMsg;

    private SessionManager session;

    private AVLoadingIndicatorView loadingIndicator;

    private TextView toolbarTitle, msgText;

    private ImageView toolbarIcon, photoView;

    /**
     * Obtains the ImageLoader singleton; the adapter later fetches the same instance to load guard
     * photos.
     */
    public SecurityGuardsFragment() {

        ImageLoader.getInstance();
    }

    /**
     * Rows are appended by the background task and read by both the adapter and the row click
     * handler. Nothing in this class clears it, so a second load adds to the rows already present.
     */
    ArrayList<HashMap<String, String>> guardList = new ArrayList<HashMap<String, String>>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //----------------customise actionbar--------------------//

        //using custom view

        View rootView = inflater.inflate(R.layout.common_listview, container, false);

        toolbarTitle = (TextView) rootView.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_security_guards));

        // The toolbar icon is hidden on this screen; only the title and back button are shown.
        toolbarIcon = (ImageButton) rootView.findViewById(R.id.toolbar_icon);
        toolbarIcon.setVisibility(View.GONE);

        ImageButton back = (ImageButton) rootView.findViewById(R.id.toolbar_back_btn);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        listView = (ListView) rootView.findViewById(R.id.common_listview);

        loadingIndicator = (AVLoadingIndicatorView) rootView.findViewById(R.id.loading_indicator);

        linearMsg = rootView.findViewById(R.id.linear_msg);
        msgText = rootView.findViewById(R.id.tv_msg);
        photoView = (ImageView) rootView.findViewById(R.id.img_photo);

        loadingLayout = rootView.findViewById(R.id.ll_loading);


        // "first" marks the initial load, which uses the in-layout loading indicator rather than a
        // modal progress dialog.
        loadGuards("first");

        //----------------customise actionbar- end-------------------//

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        session = new SessionManager(getActivity().getApplicationContext());
        session.checkLogin();

        // get user data from session
        final HashMap<String, String> user = session.getUserDetails();

        // Only token and condoId are kept in fields for LoadGuardsTask; the other values stay
        // local to this method.
        token = user.get("token");
        final String userId = user.get("userid");
        final String companyid = user.get("companyid");
        condoId = user.get("condoid");
        final String usertype = user.get("usertype");

    }

    /**
     * Both checks must pass before the task starts. If either fails, any open progress dialog is
     * dismissed and a no-internet alert is shown instead.
     */
    private void loadGuards(String value) {

        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isOnline()) {

                // Arguments map by position to the constructor, so condoId is stored as companyId
                // and value as userId. A call with "first" therefore stores "first" in userId.
                new LoadGuardsTask(action, token, condoId, value).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgress();
                String msg = getResources().getString(R.string.no_internet_connection);
                CommonUtilities.showAlert(getActivity(), msg, false);
            }
        } else {
            CommonUtilities.dismissProgress();
            String msg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showAlert(getActivity(), msg, false);
        }
    }

    /**
     * Fetches the guard list off the UI thread and then updates the fragment's views on the UI
     * thread. Its userId field carries the load marker passed to loadGuards, not a user id.
     */
    private class LoadGuardsTask extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        private final String companyId;
        private final String userId;
        WebServiceClient apiClient = new WebServiceClient();

        LoadGuardsTask(String action, String token, String companyId, String userId) {
            this.action = action;
            this.token = token;
            this.companyId = companyId;
            this.userId = userId;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // companyId holds the condo id given to the constructor and is sent under the
            // iCompanyId key.
            apiParams.putString("sAction", action);
            apiParams.putString("sToken", token);
            apiParams.putString("iCompanyId", companyId);

            response = apiClient.send(apiParams);

            // Boolean.parseBoolean is true only for the text "true" in any case, so any other
            // value, such as "1", counts as a failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (success) {

                //Get JSONArray of security guards

                try {

                    // Each element must have UserId, Name and Photo. A missing key makes getString
                    // throw JSONException, which ends the loop but keeps the rows already added.
                    guards = new JSONArray(response.get("data").toString());

                    for (int i = 0; i < guards.length(); i++) {
                        JSONObject obj = guards.getJSONObject(i);
                        String userId = obj.getString("UserId");
                        String name = obj.getString("Name");
                        String photo = obj.getString("Photo");

                        // tmp hashmap for single list item
                        HashMap<String, String> dataMap = new HashMap<String, String>();

                        // adding each child node to HashMap key => value
                        dataMap.put("UserId", userId);
                        dataMap.put("Name", name);
                        dataMap.put("Photo", photo);

                        // adding HashList to ArrayList
                        guardList.add(dataMap);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("SecurityViewSecurityGuardsFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("SecurityViewSecurityGuardsFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // "first" shows the inline indicator for the initial load; any other marker shows a
            // modal progress dialog.
            if (userId.equalsIgnoreCase("first")) {
                CommonUtilities.startLoadingIndicator(loadingIndicator);
            } else {
                CommonUtilities.showProgress(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Tears down whichever loading UI onPreExecute started, using the same marker test; on
            // the first load the loading layout is hidden as well.
            if (userId.equalsIgnoreCase("first")) {

                CommonUtilities.stopLoadingIndicator(loadingIndicator);
                loadingLayout.setVisibility(View.GONE);
            } else {
                CommonUtilities.dismissProgress();
            }

            //Update the UI
            if (isAdded()) {
                if (success) {
                    listView.setVisibility(View.VISIBLE);
                    linearMsg.setVisibility(View.GONE);
                    photoView.setVisibility(View.GONE);

                    //place the security guards in adapter when list shows up
                    adapter = new SecurityGuardAdapter(getActivity(), guardList, R.layout.list_item_security_guard, new String[]{}, new int[]{});

                    adapter.notifyDataSetChanged();
                    listView.setAdapter(adapter);

                    listView.setTextFilterEnabled(true);
                    adapter.notifyDataSetChanged();

                    // The listener is set only on the success path, so rows can be tapped only
                    // after a successful load.
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                            // The flag works as a one-shot gate. It is cleared here, so a repeated
                            // tap does nothing while it stays false.
                            if (CommonUtilities.isAdvertisementReady) {
                                CommonUtilities.isAdvertisementReady = false;

                                Fragment newFragment = new SecurityUserProfileFragment();
                                FragmentManager fm = getActivity().getSupportFragmentManager();

                                //Getting selected item from listview
                                final String visitId = guardList.get(+position).get("UserId");

                                // Putting the user id to bundle and passing it to fragment

                                Bundle data = new Bundle();
                                // The profile screen receives the guard's id under iUserID, along
                                // with the name of this screen under FRAGMENT_FROM.
                                data.putString("iUserID", visitId);
                                data.putString("FRAGMENT_FROM", "SecurityViewSecurityGuardsFragment");

                                newFragment.setArguments(data);

                                FragmentTransaction transaction = fm.beginTransaction();
                                // The swap is added to the back stack under "SecurityUserProfile",
                                // so popping it brings this list back.
                                transaction.remove(SecurityGuardsFragment.this);
                                transaction.replace(R.id.frame_container, newFragment);

                                transaction.addToBackStack("SecurityUserProfile");
                                transaction.commit();
                            }
                        }
                    });
                } else {
                    listView.setVisibility(View.GONE);
                    linearMsg.setVisibility(View.VISIBLE);
                    photoView.setVisibility(View.VISIBLE);
                    photoView.setImageResource(R.drawable.icn_no_security);
                    msgText.setText(getResources().getString(R.string.txt_no_security_guard));
                }
            }
        }
    }

    /**
     * Binds each guard map to a row through a ViewHolder, showing the capitalised name and either
     * the remote photo or a gray placeholder.
     */
    public class SecurityGuardAdapter extends SimpleAdapter implements Filterable {

        private ImageLoader imageLoader;
        public LayoutInflater inflater = null;
        private Context context;

        public SecurityGuardAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
                                    int[] to) {
            super(context, data, resource, from, to);

            ArrayList<HashMap<String, String>> line = new ArrayList<HashMap<String, String>>();
            line = (ArrayList<HashMap<String, String>>) data;

            this.inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            imageLoader = ImageLoader.getInstance();
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // declare an instance of ViewHolder class
            ViewHolder holder = null;

            try {

                // A row is inflated only when no recycled view is given. The holder is stored with
                // setTag, so later calls skip the findViewById lookups.
                if (convertView == null) {
                    // making instance of ViewHolder class
                    convertView = inflater.inflate(R.layout.list_item_security_guard, null);
                    holder = new ViewHolder();

                    // Setting view widget against their id
                    holder.nameText = (TextView) convertView.findViewById(R.id.tv_user_name);
                    holder.photoView = (ImageView) convertView.findViewById(R.id.img_photo);

                    convertView.setTag(holder);

                    //Getting item from adapter using hash map
                    HashMap<String, String> reminder = (HashMap<String, String>) getItem(position);

                    String Name = reminder.get("Name");
                    String Photo = reminder.get("Photo");
                    String gender = reminder.get("Gender");

                    holder.nameText.setText(CommonUtilities.capitalize(Name));


                    // A Photo of "null" text or an empty string shows the placeholder drawable;
                    // any other value is handed to ImageLoader to load into the row.
                    if (Photo.equalsIgnoreCase(null) || Photo.equalsIgnoreCase("null") || Photo.equalsIgnoreCase("")) {

                        if ("F".equalsIgnoreCase(gender)) {
                            holder.photoView.setImageResource(R.drawable.icn_user_gray);
                        } else {
                            holder.photoView.setImageResource(R.drawable.icn_user_gray);
                        }
                    } else {
                        imageLoader.displayImage(Photo, holder.photoView);
                    }

                } else {
                    // A recycled row reuses its stored holder; the binding that follows overwrites
                    // the fields with this position's data.
                    holder = (ViewHolder) convertView.getTag();
                }

                //Getting item from adapter using hash map
                HashMap<String, String> reminder = (HashMap<String, String>) getItem(position);

                String Name = reminder.get("Name");
                String Photo = reminder.get("Photo");
                String gender = reminder.get("Gender");

                //displaying data
                holder.nameText.setText(CommonUtilities.capitalize(Name));

                if (Photo.equalsIgnoreCase(null) || Photo.equalsIgnoreCase("null") || Photo.equalsIgnoreCase("")) {

                    if ("F".equalsIgnoreCase(gender)) {
                        holder.photoView.setImageResource(R.drawable.icn_user_gray);
                    } else {
                        holder.photoView.setImageResource(R.drawable.icn_user_gray);
                    }
                } else {
                    imageLoader.displayImage(Photo, holder.photoView);
                }


            } catch (Exception e) {
                // Any exception while binding is logged, and the view is returned as it stands
                // rather than propagating the error.
                Log.e("SecurityViewSecurityGuardsFragment", "Error :" + e.getMessage());
            }
            return convertView;
        }

        // a class to hold view components of a single itemview
        private class ViewHolder {
            TextView nameText;
            ImageView photoView;
        }
    }
}
