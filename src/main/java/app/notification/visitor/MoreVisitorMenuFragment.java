/*
 * Builds the visitor's "More" menu as an expandable list of two groups, each expanded, and sends
 * each child tap to a screen or to the logout dialog. The group list, the child lists and the
 * adapter live in static fields of CommonUtilities, so the notification count request can update
 * the menu after buildMenu has run. onCreate reads the token, user type and profile id from the
 * session. onCreateView then builds the menu and starts the count request, which needs those
 * values and the adapter to exist already. A tap opens a fragment on top of this one by hiding it
 * and adding the new one to the back stack.
 */
package app.notification.visitor;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.visitor.SettingFragment;
import app.neighbourhood.search.SearchNeighbourhoodFragment;
import app.tree.NodeData;
import app.adapter.MoreMenuAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.ioicommunity.R;
import com.ixririx.ioicommunity.utils.AlertDialogManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreVisitorMenuFragment extends Fragment {
    /**
     * VARIABLE
     */
    SessionManager session;
    /**
     * A new instance replaces this one at the start of each count request, so parameters never
     * carry over from one request to the next.
     */
    private MultipartParams request = new MultipartParams();

    /**
     * These stay empty strings when no user is logged in, and the count request then sends them
     * empty.
     */
    private String token = "";
    private String userType = "";
    private String profileId = "";
    /**
     * Written on the background thread in doInBackground and read later in onPostExecute.
     */
    private int notificationCount = 0;

    /**
     * VIEW
     */
    private ExpandableListView menuList;

    /**
     * The framework needs a public no-argument constructor to recreate fragments; the ImageLoader
     * call only fetches the shared instance and keeps nothing.
     */
    public MoreVisitorMenuFragment() {
        // Required empty public constructor
        ImageLoader.getInstance();
    }

    /**
     * Asks the web service for this profile's notification count. When the count is positive, it
     * stores the count on the matching menu node and refreshes the shared adapter. It must run
     * after buildMenu, because onPostExecute reads pendingAdvertisementList and
     * advertisementRepository.
     */
    private void loadNotificationCount() {
        CommonUtilities.executeAsyncTask(new AsyncTask<Void, Void, Boolean>() {

            // Carries the outcome from doInBackground to onPostExecute, because the Boolean
            // returned by doInBackground is always null.
            boolean nc = false;

            @Override
            protected Boolean doInBackground(Void... voids) {
                final WebServiceClient apiClient = new WebServiceClient();
                request = new MultipartParams();
                request.putString("sAction", "getNotificationCount2");
                request.putString("sToken", token);
                request.putString("iProfileId", profileId);

                HashMap<String, Object> resultMap = apiClient.send(request);
                try {
                    // A null data entry makes toString throw NullPointerException, and a body
                    // without an integer count throws JSONException; both are caught below and
                    // leave nc false.
                    JSONObject mainObj = new JSONObject(resultMap.get("data").toString());

                    notificationCount = mainObj.getInt("count");

                    // A count of zero leaves nc false, so the menu is not touched; a count of 3
                    // sets nc, and 3 is later stored on the node.
                    if (notificationCount > 0)
                        nc = true;
                } catch (JSONException e) {
                    Log.e("MoreIAmVisitorMenuFragment", "getNotificationCount2 " +
                            "Error Occurred while parsing [Server's JSON response might be invalid]!" +
                            " e:" + e);
                } catch (NullPointerException e) {
                    Log.e("MoreIAmVisitorMenuFragment", "Webservice getNotificationCount2 " +
                            "returns null. Error: " + e);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);

                // The fragment may have been detached while the request ran, and getString and
                // getActivity below need it attached.
                if (!isAdded()) return;

                if (nc) {
                    // Nodes are matched by their localized title, and the count is stored in the
                    // node's index.
                    for (NodeData n : CommonUtilities.pendingAdvertisementList) {
                        if (n.getTitle().equals(getString(R.string.txt_notifications))) {
                            n.setIndex(notificationCount);
                        }
                    }
                    // onPostExecute already runs on the main thread, where runOnUiThread runs the
                    // Runnable at once.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CommonUtilities.advertisementRepository.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }


    /**
     * Rebuilds the shared menu data from scratch: two group nodes with icon 0, their child lists
     * keyed by group title, then a new MoreMenuAdapter set on menuList. It needs menuList to be
     * found first, so it is called from onCreateView after findViewById.
     */
    public void buildMenu() {
        // clear existing list before build list
        CommonUtilities.pendingAdvertisementList.clear();
        // Both collections are static and outlive this fragment, so without clearing them a second
        // build would add duplicate groups.
        CommonUtilities.pendingAdvertisementsByFragment.clear();

        CommonUtilities.pendingAdvertisementList.add(new NodeData(getString(R.string.txt_my_account), 0));
        CommonUtilities.pendingAdvertisementList.add(new NodeData(getString(R.string.txt_settings), 0));

        List<NodeData> myAccountItem = new ArrayList<>();
        myAccountItem.add(new NodeData(getString(R.string.txt_notifications), R.drawable.icn_more_notification));
        myAccountItem.add(new NodeData(getString(R.string.txt_pre_registration), R.drawable.icn_more_register));
        myAccountItem.add(new NodeData(getString(R.string.txt_my_visit), R.drawable.icn_more_myvisit));

        List<NodeData> settingItem = new ArrayList<>();
        settingItem.add(new NodeData(getString(R.string.txt_settings), R.drawable.icn_more_settings));
        settingItem.add(new NodeData(getString(R.string.txt_sign_out), R.drawable.icn_more_signout));

        // The keys repeat the group titles added above, so each group node's title matches the key
        // of its child list.
        CommonUtilities.pendingAdvertisementsByFragment.put(getString(R.string.txt_my_account), myAccountItem);
        CommonUtilities.pendingAdvertisementsByFragment.put(getString(R.string.txt_settings), settingItem);

        CommonUtilities.advertisementRepository = new MoreMenuAdapter(getActivity(), CommonUtilities.pendingAdvertisementList,
                CommonUtilities.pendingAdvertisementsByFragment);
        menuList.setAdapter(CommonUtilities.advertisementRepository);
        menuList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Expands every group so all entries show at once; expandGroup needs the adapter set
        // first.
        for (int i = 0; i < CommonUtilities.pendingAdvertisementList.size(); i++) {
            menuList.expandGroup(i);
        }
        CommonUtilities.advertisementRepository.notifyDataSetChanged();

        menuList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {
                // Goes back to the role's home screen before opening the chosen item; returning
                // false leaves the click unconsumed.
                CommonUtilities.navigateToHomeByRole(getActivity(), userType);
                openMenuItem(i, i1);
                return false;
            }
        });
    }

    /**
     * Positions follow the order in which buildMenu adds children: group 0 holds Notifications,
     * Pre-registration and My Visit, and group 1 holds Settings and Sign out. For example, group 1
     * child 1 shows the logout dialog and leaves fr null, so no transaction runs. Reordering the
     * items in buildMenu needs the same change here.
     */
    private void openMenuItem(int groupPos, int childPos) {
        Fragment fr = null;

        switch (groupPos) {
            case 0:
                switch (childPos) {
                    case 0:
                        fr = new NotificationForVisitorFragment();
                        break;
                    case 1:
                        fr = new SearchNeighbourhoodFragment();
                        break;
                    case 2:
                        fr = new MyVisitsTabFragment();
                        break;
                }
                break;
            case 1:
                switch (childPos) {
                    case 0:
                        fr = new SettingFragment();

                        Bundle b = new Bundle();
                        // Tells SettingFragment which screen opened it.
                        b.putString("FRAGMENT_FROM", "MoreIAmVisitorMenuFragment");
                        fr.setArguments(b);
                        break;
                    case 1:
                        new AlertDialogManager().showLogoutDialog(getActivity(), token);
                        break;
                }
                break;
        }

        // Hiding instead of replacing keeps this fragment and its list alive; popping the back
        // stack entry removes the new fragment and shows this one again.
        if (fr != null) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.hide(this);
            ft.add(R.id.frame_container, fr);
            ft.addToBackStack("MoreIAmVisitorMenuFragment");
            ft.commit();
        }
    }


    /**
     * Reads the session only when a user is logged in. Of the values read, only userType, token
     * and profileId are kept in fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ProgressDialog progressDialog = new ProgressDialog(getActivity());

        session = new SessionManager(getActivity());
        if (session.isLoggedIn()) {
            session.checkLogin();
            HashMap<String, String> userDetails = session.getUserDetails();
            String username = userDetails.get("username");
            String usergender = userDetails.get("usergender");
            String companyid = userDetails.get("companyid");
            String companyname = userDetails.get("companyname");
            userType = userDetails.get("usertype");
            String companylogo = userDetails.get("companylogo");
            String userid = userDetails.get("userid");
            token = userDetails.get("token");
            String companytype = userDetails.get("companytype");
            String companypropertytype = userDetails.get("companypropertytype");
            String condoid = userDetails.get("condoid");
            String userphoto = userDetails.get("userphoto");
            profileId = userDetails.get("profileid");
        }

        Bundle b = getArguments();
        if (b != null) {
            String fragmentFrom = b.getString("FRAGMENT_FROM");
            Log.d("MoreIAmVisitorMenuFragment", "bundle: " + b);
        }
    }

    /**
     * The order matters: the layout is inflated and menuList found before buildMenu, and buildMenu
     * runs before loadNotificationCount, whose result is written into the shared list and adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_more_residence_menu, container, false);

        // allow the network calls made from the main thread
        if (android.os.Build.VERSION.SDK_INT > 9) {
            // permitAll lifts every StrictMode check on the main thread, not only the network
            // check, and the policy stays on that thread after this fragment is gone.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        /**
         * INITIALIZE VIEW
         */
        menuList = v.findViewById(R.id.elv_menu);

        buildMenu();

        loadNotificationCount();

        return v;
    }

}
