/*
 * Builds the visitor's expandable menu and opens the screen picked from it. onCreate copies the
 * logged-in user's details from the session into fields. onCreateView binds the list and then
 * calls buildMenu, which fills a group list, a child map and an adapter held in static
 * CommonUtilities fields and sends child clicks to openMenuItem. After that, loadNotificationCount
 * fetches a count in the background and refreshes that same shared adapter. Each screen opened
 * from the menu hides this fragment and is added into frame_container on the back stack, so Back
 * returns to the menu.
 */
package app.visitor.home;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.adapter.MoreMenuAdapter;
import app.neighbourhood.search.SearchNeighbourhoodFragment;
import app.payment.ui.VisitsTabsFragment;
import app.profile.UserProfileFragment;
import app.tree.NodeData;
import app.visitor.NotificationFragment;
import app.visitor.SettingFragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.ixririx.ioicommunity.R;
import de.hdodenhof.circleimageview.CircleImageView;
import com.ixririx.ioicommunity.utils.AlertDialogManager;
import com.ixririx.ioicommunity.utils.CommonUtilities;
import com.ixririx.ioicommunity.utils.SessionManager;
import com.ixririx.ioicommunity.utils.network.MultipartParams;
import com.ixririx.ioicommunity.utils.network.WebServiceClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitorMenuFragment extends Fragment {

    private ExpandableListView menuList;
    MultipartParams requestParams = new MultipartParams();
    SessionManager session;
    /**
     * These are filled from the session in onCreate only when the user is logged in; otherwise
     * they keep these defaults.
     */
    private String token = "";
    private String userType = "";
    private String userPhoto = "";
    private String username = "";
    private String gender = "";
    private String accountCount = "1";
    private String profileId = "";
    /**
     * Set on the background thread in loadNotificationCount and read in its onPostExecute.
     */
    private int notificationCount = 0;
    /**
     * The profile picture passed to the profile child node; it stays null when userPhoto is null.
     */
    private Bitmap avatar = null;
    ImageLoader imageLoader = ImageLoader.getInstance();

    private void buildMenu() {
        // A photo is loaded only when the stored value is not the text "null", not empty and
        // contains ".jpg"; for example, "a.png" falls back to the default icon. loadImageSync
        // blocks the calling thread, which here is the main thread. Each gender branch decodes the
        // same gray user icon.
        if (userPhoto != null) {
            if (!userPhoto.equals("null") && !userPhoto.equals("") && userPhoto.contains(".jpg")) {
                avatar = imageLoader.loadImageSync(this.userPhoto);
            } else {
                if (gender.equalsIgnoreCase("M")) {
                    avatar = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icn_user_gray);
                } else if (gender.equalsIgnoreCase("F")) {
                    avatar = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icn_user_gray);
                } else {
                    avatar = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icn_user_gray);
                }
            }
        }

        // The menu data lives in static collections shared across the app, so they are cleared
        // first. Without this, each rebuild would append a second copy of every group.
        CommonUtilities.pendingAdvertisementList.clear();
        CommonUtilities.pendingAdvertisementsByFragment.clear();

        // Adding parent data
        CommonUtilities.pendingAdvertisementList.add(new NodeData(getString(R.string.txt_my_profile), 0));
        CommonUtilities.pendingAdvertisementList.add(new NodeData(getString(R.string.txt_my_account), 0));
        CommonUtilities.pendingAdvertisementList.add(new NodeData(getString(R.string.txt_settings), 0));

        // Adding child data

        List<NodeData> pendingAdvertisements = new ArrayList<>();
        // The profile group has a single child, which carries the user's name, avatar, type,
        // gender and account count.
        pendingAdvertisements.add(new NodeData(username, avatar, userType, gender, false, accountCount));

        List<NodeData> myAccount = new ArrayList<>();
        myAccount.add(new NodeData(getString(R.string.txt_notifications), R.drawable.icn_more_notification));
        myAccount.add(new NodeData(getString(R.string.txt_pre_registration), R.drawable.icn_more_register));
        myAccount.add(new NodeData(getString(R.string.txt_my_visit), R.drawable.icn_more_myvisit));

        List<NodeData> settings = new ArrayList<>();
        settings.add(new NodeData(getString(R.string.txt_settings), R.drawable.icn_more_settings));
        settings.add(new NodeData(getString(R.string.txt_sign_out), R.drawable.icn_more_signout));

        // The child lists are stored under the same title strings that were used for the groups
        // above. The group order (profile 0, account 1, settings 2) and the child order built here
        // are the positions that openMenuItem switches on.
        CommonUtilities.pendingAdvertisementsByFragment.put(getString(R.string.txt_my_profile), pendingAdvertisements);
        CommonUtilities.pendingAdvertisementsByFragment.put(getString(R.string.txt_my_account), myAccount);
        CommonUtilities.pendingAdvertisementsByFragment.put(getString(R.string.txt_settings), settings);

        // Stored in a static field so that loadNotificationCount can refresh this same adapter
        // instance later.
        CommonUtilities.advertisementRepository = new MoreMenuAdapter(getActivity(),
                CommonUtilities.pendingAdvertisementList, CommonUtilities.pendingAdvertisementsByFragment);

        menuList.setAdapter(CommonUtilities.advertisementRepository);
        menuList.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);

        // Expands every group, so all items are shown without the user opening them.
        for (int i = 0; i < CommonUtilities.pendingAdvertisementList.size(); i++) {
            menuList.expandGroup(i);
        }

        CommonUtilities.advertisementRepository.notifyDataSetChanged();

        menuList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                                             @Override
                                             public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {

                                                 // Runs on every child click, before the chosen item
                                                 // is opened.
                                                 CommonUtilities.navigateToHomeByRole(getActivity(), userType);

                                                 openMenuItem(groupPosition, childPosition);

                                                 // These lookups use the clicked child's view. The
                                                 // listeners attached below open the profile screen
                                                 // on a later tap of that view's title or photo.
                                                 TextView tvProfileTitle = view.findViewById(R.id.child_profile_title);
                                                 ImageView imgProfilePhoto = (CircleImageView) view.findViewById(R.id.child_profile_photo);

                                                 tvProfileTitle.setOnClickListener(new View.OnClickListener() {
                                                     @Override
                                                     public void onClick(View view) {
                                                         Log.d("MoreVisitorMemberMenuFragment", "tvprofiletitle clicked");

                                                         UserProfileFragment fragment = new UserProfileFragment();
                                                         FragmentManager fm = getActivity().getSupportFragmentManager();

                                                         FragmentTransaction ft = fm.beginTransaction();
                                                         ft.hide(VisitorMenuFragment.this);
                                                         ft.add(R.id.frame_container, fragment);
                                                         ft.addToBackStack("MoreVisitorMemberMenuFragment");
                                                         ft.commit();
                                                     }
                                                 });

                                                 imgProfilePhoto.setOnClickListener(new View.OnClickListener() {
                                                     @Override
                                                     public void onClick(View view) {
                                                         Log.d("MoreVisitorMemberMenuFragment", "imgProfilePhoto clicked");

                                                         UserProfileFragment fragment = new UserProfileFragment();
                                                         FragmentManager fm = getActivity().getSupportFragmentManager();

                                                         FragmentTransaction ft = fm.beginTransaction();
                                                         ft.hide(VisitorMenuFragment.this);
                                                         ft.add(R.id.frame_container, fragment);
                                                         ft.addToBackStack("MoreVisitorMemberMenuFragment");
                                                         ft.commit();
                                                     }
                                                 });

                                                 // Returning false leaves the click unhandled, so the
                                                 // list's default child-click behaviour still runs.
                                                 return false;
                                             }
                                         }
        );
    }

    /**
     * Maps a (group, child) position to an action. For example, (1, 2) opens VisitsTabsFragment,
     * and (2, 1) shows the logout dialog with the session token and opens nothing. Group 0 and any
     * unmatched position leave fragment null, so no transaction is made.
     */
    private void openMenuItem(int gPosition, int cPosition) {
        Fragment fragment = null;
        switch (gPosition) {
            //My Profile section
            case 0:
                break;

            //My Account section
            case 1:
                switch (cPosition) {
                    case 0:
                        fragment = new NotificationFragment();
                        Bundle bundle = new Bundle();
                        // Passes this menu's tag under FRAGMENT_FROM, the same argument key that
                        // the other screens read to learn their caller.
                        bundle.putString("FRAGMENT_FROM", "MoreVisitorMemberMenuFragment");
                        fragment.setArguments(bundle);
                        break;
                    case 1:
                        fragment = new SearchNeighbourhoodFragment();
                        break;
                    case 2:
                        fragment = new VisitsTabsFragment();
                        break;
                }
                break;
            //Settings section
            case 2:
                switch (cPosition) {
                    case 0:
                        fragment = new SettingFragment();

                        Bundle bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", "MoreVisitorMemberMenuFragment");
                        fragment.setArguments(bundle);
                        break;

                    case 1:
                        AlertDialogManager alertDialogManager = new AlertDialogManager();
                        alertDialogManager.showLogoutDialog(getActivity(), token);
                        break;
                }
                break;
        }
        if (fragment != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();

            FragmentTransaction ft = fm.beginTransaction();
            ft.hide(VisitorMenuFragment.this);
            ft.add(R.id.frame_container, fragment);
            ft.addToBackStack("MoreVisitorMemberMenuFragment");
            ft.commit();
        }
    }

    // Loads the notification count and updates the badge on the menu.
    private void loadNotificationCount(){

        // The request runs through CommonUtilities.executeAsyncTask. hasNotification carries the
        // result from doInBackground to onPostExecute.
        CommonUtilities.executeAsyncTask(new AsyncTask<Void, Void, Boolean>() {

            boolean hasNotification = false;

            @Override
            protected Boolean doInBackground(Void... params) {

                WebServiceClient ws = new WebServiceClient();
                MultipartParams rqParams = new MultipartParams();
                // The request carries the session token and profile id that were read in onCreate.
                rqParams.putString("sAction", "getNotificationCount2");
                rqParams.putString("sToken", token);
                rqParams.putString("iProfileId", profileId);
                HashMap<String, Object> resData = ws.send(rqParams);

                try {
                    // A null response or a missing data field throws NullPointerException, and
                    // invalid JSON throws JSONException. Both are logged and leave hasNotification
                    // false, so nothing is updated afterwards.
                    JSONObject jsonObject = new JSONObject(resData.get("data").toString());
                    notificationCount = jsonObject.getInt("count");

                    if (notificationCount > 0) {
                        hasNotification = true;
                    }

                } catch (JSONException e) {
                    Log.e("MoreVisitorMemberMenuFragment", "getNotificationCount2 Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);

                } catch (NullPointerException e) {
                    Log.e("MoreVisitorMemberMenuFragment", "Webservice getNotificationCount2 returns null. Error: " + e);
                }

                // The Boolean result is not used; the outcome travels in hasNotification and
                // notificationCount instead.
                return null;
            }

            @Override
            protected void onPostExecute(Boolean NONE) {
                super.onPostExecute(NONE);

                // isAdded() guards against the fragment being detached while the request ran,
                // because getString and getActivity below need it attached.
                if (isAdded()) {

                    if (hasNotification) {
                        // Sets the count as the index of any group node whose title equals the
                        // notifications text. With a count of 0 this branch is skipped, so any
                        // earlier index is left as it was.
                        ListIterator<NodeData> itr = CommonUtilities.pendingAdvertisementList.listIterator();
                        while (itr.hasNext()) {
                            NodeData myobj = itr.next();
                            if (myobj.getTitle().equals(getString(R.string.txt_notifications))) {
                                myobj.setIndex(notificationCount);
                            }
                        }

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Refreshes the shared adapter so the list redraws with the
                                // changed node.
                                CommonUtilities.advertisementRepository.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ProgressDialog progressDialog = new ProgressDialog(getActivity());

        session = new SessionManager(getActivity());

        if (session.isLoggedIn()) {
            session.checkLogin();

            // get user data from session
            HashMap<String, String> user = session.getUserDetails();
            username = user.get("username");
            gender = user.get("usergender");
            String companyId = user.get("companyid");
            String compName = user.get("companyname");
            userType = user.get("usertype");
            String compLogo = user.get("companylogo");
            String userId = user.get("userid");
            token = user.get("token");
            String cType = user.get("companytype");
            String cPropertyType = user.get("companypropertytype");
            String cCondoId = user.get("condoid");
            userPhoto = user.get("userphoto");
            profileId = user.get("profileid");

            // Keeps the default "1" when the session holds no account count.
            if (user.get("useraccountcount") != null) {
                accountCount = user.get("useraccountcount");
            }
        }

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            String fragmentFrom = bundle.getString("FRAGMENT_FROM");
            Log.d("MoreVisitorMemberMenuFragment", "bundle: " + bundle);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_more_residence_menu, container, false);

        // On SDK versions above 9, the thread policy is set to permit everything, so StrictMode
        // does not flag the synchronous image load that buildMenu does on this thread.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        menuList = v.findViewById(R.id.elv_menu);

        SharedPreferences sharedPref = getActivity().getApplicationContext().getSharedPreferences("iNeighbourAppPref", Context.MODE_PRIVATE);

        // buildMenu needs menuList bound, and the session values read in onCreate().
        // loadNotificationCount comes after because it updates the adapter buildMenu creates.
        buildMenu();
        loadNotificationCount();

        return v;
    }

}
