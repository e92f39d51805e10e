/*
 * Fetches a company's security guards from the web service, lists them, and opens a guard's
 * profile when tapped. onCreate reads the session and, if the network and device checks pass,
 * starts FetchGuardsTask. That task parses each guard record into the guards list in the
 * background. Back on the main thread, if the fragment is still attached, it shows either the list
 * through GuardAdapter or the empty-state layout. The views it touches are assigned in
 * onCreateView. GuardAdapter binds each row's name, and either loads the photo URL through the
 * image-loader singleton or sets a placeholder icon.
 */
package app.visitor.favourite;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import app.visitor.SecurityUserProfileFragment;
import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityGuardFragment extends Fragment {
    private static final String TAG = SecurityGuardFragment.class.getSimpleName();
    ProgressDialog progressDialog;
    private String actionName = "getSecurityGuards";
    private String token = "";
    private String companyId = "";
    private SessionManager sessionManager;
    MultipartParams requestParams = new MultipartParams();
    Boolean success;
    HashMap<String, Object> responseData;
    JSONArray guardsData;
    /**
     * Filled by FetchGuardsTask. The same list object is handed to GuardAdapter, so list positions
     * in the adapter and in the click handler refer to the same guard entries.
     */
    ArrayList<HashMap<String, Object>> guards = new ArrayList<>();
    private ListView guardListView;
    GuardAdapter adapter;
    private LinearLayout guardsLayout;
    private RelativeLayout noGuardsLayout;

    public SecurityGuardFragment() {
        ImageLoader.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_resident_security_guard_info, container, false);
        guardsLayout = (LinearLayout) rootView.findViewById(R.id.ll_guards);
        guardListView = (ListView) rootView.findViewById(R.id.lv_guards);
        noGuardsLayout = (RelativeLayout) rootView.findViewById(R.id.rl_no_guards);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.init();

        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        String userid = user.get("userid");
        companyId = user.get("companyid");
        String userType = user.get("usertype");
        // The fetch runs only when both checks pass. A failed device check shows the same
        // no-internet message as a failed network check.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCheckPassed()) {
                new FetchGuardsTask(actionName, token, companyId).execute();
                CommonUtilities.isLoggedInFlag = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String displayMsg = getResources().getString(R.string.no_internet_connection);
                CommonUtilities.showCommonDialog(getActivity(), displayMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String displayMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showCommonDialog(getActivity(), displayMsg, false);
        }

    }

    /**
     * Action, token and company id are captured at construction. The request body is built from
     * them in doInBackground.
     */
    private class FetchGuardsTask extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        private final String companyId;
        WebServiceClient apiClient = new WebServiceClient();


        FetchGuardsTask(String action, String token, String companyId) {
            this.action = action;
            this.token = token;
            this.companyId = companyId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SecurityGuardFragment.this.progressDialog.setMessage(getResources().getString(R.string.loading_progress));
            SecurityGuardFragment.this.progressDialog.setCancelable(false);
        }

        /**
         * Runs off the main thread and writes responseData, success and guardsData, and appends to
         * guards.
         */
        @Override
        protected Void doInBackground(Void... params) {
            requestParams.putString("sAction", action);
            requestParams.putString("sToken", token);
            requestParams.putString("iCompanyId", companyId);


            responseData = apiClient.send(requestParams);
            // Only the text "true" (any case) counts as success; any other value takes the failure
            // path.
            success = Boolean.parseBoolean(responseData.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseData));

            if (success) {
                try {

                    guardsData = new JSONArray(responseData.get("data").toString());

                    for (int i = 0; i < guardsData.length(); i++) {

                        // All four keys must be present. A missing key throws JSONException, which
                        // ends the loop: guards parsed before that record stay, and the rest are
                        // dropped.
                        JSONObject guardObj = guardsData.getJSONObject(i);
                        String id = guardObj.getString("UserId");
                        String name = guardObj.getString("Name");
                        String photo = guardObj.getString("Photo");
                        String gender = guardObj.getString("Gender");

                        // These key names are the ones GuardAdapter and the click handler read
                        // back.
                        HashMap<String, Object> tempGuard = new HashMap<>();
                        tempGuard.put("UserId", id);
                        tempGuard.put("Name", name);
                        tempGuard.put("Photo", photo);
                        tempGuard.put("Gender", gender);


                        guards.add(tempGuard);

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
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Skips all view work if the fragment has been detached while loading, when
            // getActivity would return null.
            if (SecurityGuardFragment.this.isAdded()) {
                // An empty data array still takes this branch, showing the list layout with no
                // rows.
                if (success) {
                    try {
                        noGuardsLayout.setVisibility(View.GONE);
                        guardsLayout.setVisibility(View.VISIBLE);
                        // Empty from/to arrays mean SimpleAdapter binds nothing by itself;
                        // GuardAdapter.getView fills each row.
                        adapter = new GuardAdapter(getActivity(), guards, R.layout.list_single_guard, new String[]{}, new int[]{});
                        adapter.notifyDataSetChanged();

                        /** Setting the guards list to the listview */
                        guardListView.setAdapter(adapter);
                        guardListView.setTextFilterEnabled(true);

                        guardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {

                                // The flag gates navigation and is cleared here. A further tap
                                // does nothing until the flag is set back to true.
                                if (CommonUtilities.isAdvertisementReady) {
                                    CommonUtilities.isAdvertisementReady = false;
                                    Fragment fragment = new SecurityUserProfileFragment();
                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                    // The position indexes guards directly, because the adapter's
                                    // data is the same list.
                                    String guardID = (String) guards.get(position).get("UserId");

                                    Bundle bundle = new Bundle();
                                    bundle.putString("iUserID", guardID);
                                    fragment.setArguments(bundle);

                                    FragmentTransaction ft = fragmentManager.beginTransaction();
                                    ft.setTransition(getId());
                                    ft.replace(R.id.frame_container, fragment);
                                    // Replaces the container with the profile and adds to the back
                                    // stack, so back returns to this list.
                                    ft.addToBackStack("ResidentSecurityGuardInfoFragment");

                                    ft.commit();
                                }
                            }
                        });
                    } catch (Exception e) {
                        Log.d("Alex", "Error :" + e.getMessage());
                    }
                } else {
                    // Failure hides the list and shows the no-guards layout.
                    noGuardsLayout.setVisibility(View.VISIBLE);
                    guardsLayout.setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * A SimpleAdapter whose getView does all the binding: each row shows a guard's name and a
     * photo or placeholder. Rows are recycled through GuardViewHolder, and each row's progress bar
     * is recorded in photoProgressBars.
     */
    public class GuardAdapter extends SimpleAdapter {

        public LayoutInflater inflater = null;
        private Context context;
        private ArrayList<HashMap<String, Object>> guards = new ArrayList<>();
        private ImageLoader imageLoader = ImageLoader.getInstance();
        // progress bars of the rows, indexed by position, used by the image loading listener
        private ArrayList<ProgressBar> photoProgressBars = new ArrayList<>();

        public GuardAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            // Each callback reads the ImageView's Integer tag as a row position and uses it to
            // find that row's progress bar in photoProgressBars.
            new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    ImageView image = (ImageView) view;
                    int position = (Integer) image.getTag();
                    ProgressBar progressBar = photoProgressBars.get(position);
                    image.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    ImageView image = (ImageView) view;
                    int position = (Integer) image.getTag();
                    ProgressBar progressBar = photoProgressBars.get(position);
                    image.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    ImageView image = (ImageView) view;
                    int position = (Integer) image.getTag();
                    ProgressBar progressBar = photoProgressBars.get(position);
                    image.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);

                    try {
                        String photo = (String) ((HashMap<String, Object>) getItem(position)).get("Photo");
                        if (photo.equals("M")) {
                            image.setImageResource(R.drawable.icn_user_gray);
                        } else if (photo.equals("F")) {
                            image.setImageResource(R.drawable.icn_user_gray);
                        } else {
                            image.setImageResource(R.drawable.icn_user_gray);
                        }

                    } catch (Exception e) {
                        Log.wtf("Alex", "Error :" + e.getMessage());
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    ImageView image = (ImageView) view;
                    int position = (Integer) image.getTag();
                    String photo = (String) ((HashMap<String, Object>) getItem(position)).get("Photo");
                    image.setImageBitmap(loadedImage);
                    ProgressBar progressBar = photoProgressBars.get(position);
                    image.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);

                }

            };
            this.context = context;
            // The cast requires the passed data to be an ArrayList; it is the fragment's own
            // guards list.
            this.guards = (ArrayList<HashMap<String, Object>>) data;

            // The inflater is obtained only with a non-null context, and getView inflates new rows
            // through it.
            if (context != null)
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * A new row is inflated only when no recycled view is passed in. A recycled row reuses the
         * child views stored in its GuardViewHolder tag.
         */
        @Override
        public View getView(final int position, View vi, ViewGroup parent) {
            try {
                GuardViewHolder holder;
                if (vi == null) {
                    vi = inflater.inflate(R.layout.list_single_guard, null);

                    holder = new GuardViewHolder();
                    holder.photo =(ImageView) vi.findViewById(R.id.img_photo);
                    holder.progress = (ProgressBar) vi.findViewById(R.id.pb_photo);
                    holder.name = (TextView) vi.findViewById(R.id.tv_name);

                    vi.setTag(holder);

                    // Progress bars are recorded only while fewer are stored than there are
                    // guards, and the photo view is tagged with its position.
                    if (photoProgressBars.size() < guards.size()) {
                        // remember this row's progress bar by its position
                        holder.photo.setTag(position);
                        photoProgressBars.add(position, holder.progress);
                    }

                } else {

                    holder = (GuardViewHolder) vi.getTag();

                    if (photoProgressBars.size() < guards.size()) {
                        // Adding only when the position equals the current size keeps each stored
                        // bar's index equal to its row position.
                        if (photoProgressBars.size() == position) {
                            photoProgressBars.add(position, holder.progress);
                        }
                    }

                }

                // getItem returns the guard map at this position from the shared list.
                HashMap<String, Object> guard = (HashMap<String, Object>) getItem(position);
                String photo = (String) guard.get("Photo");
                String gender = (String) guard.get("Gender");

                // Setting all values in listview

                if (!photo.equals("")) { //image found in server side
                    // A non-empty value is treated as an image URI and loaded into the row's photo
                    // view asynchronously.
                    imageLoader.displayImage(photo, holder.photo);
                } else { //image not found in s/s


                    // Every gender branch sets the same gray user icon.
                    if (gender.equals("M")) {
                        holder.photo.setImageResource(R.drawable.icn_user_gray);
                    } else if (gender.equals("F")) {
                        holder.photo.setImageResource(R.drawable.icn_user_gray);
                    } else {
                        holder.photo.setImageResource(R.drawable.icn_user_gray);
                    }

                }

                final GuardViewHolder viewHolder = holder;
                // Posted from getView on the main thread. After 1000 ms the photo is made visible
                // and the progress bar hidden, whatever state the image load has reached.
                Handler handler5 = new Handler();
                handler5.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.photo.setVisibility(View.VISIBLE);
                        viewHolder.progress.setVisibility(View.GONE);
                    }
                }, 1000);

                String name = (String) guard.get("Name");
                holder.name.setText(name);

            } catch (Exception e) {

            }
            return vi;
        }


        /**
         * Holds the row's photo, progress bar and name views, so a recycled row needs no
         * findViewById calls.
         */
        private class GuardViewHolder {
            ImageView photo;
            ProgressBar progress;
            TextView name;

            private GuardViewHolder() {
                ImageLoader.getInstance();
            }
        }
    }
}
